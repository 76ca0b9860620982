/*
 * A vertex of a measurement, drawn as one GL point relative to the eye. Editable nodes take part
 * in colour picking. A picked node follows the cursor while dragging and reports each move to its
 * position listeners.
 */
package com.belteza.measuring;

import com.jogamp.opengl.GL2;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.ui.helpers.LocationHelper;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class MeasureNode
{
    // <editor-fold desc="Node">
    private Vec4 position = Vec4.ZERO;
    private boolean editable = false;
    private Color pickColour;
    private boolean picked = false;
    /**
     * Built before the constructor runs, so its events carry the initial Vec4.ZERO as their
     * source.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(position);
    
    public MeasureNode(Vec4 position, boolean editable)
    {
        this.position = position;
        this.editable = editable;
    }
    
    public void addPositionListener(PropertyChangeListener pcl)
    {
        pcs.addPropertyChangeListener(pcl);
    }
    
    /**
     * Fires no event; only dragging in render notifies listeners.
     */
    public void setPosition(Vec4 position)
    {
        this.position = position;
    }
    
    public Vec4 getPosition()
    {
        return position;
    }
    
    public boolean isPicked(){
    	return picked;
    }
    
    /**
     * A picking pass gives editable nodes a fresh pick colour and registers them; a normal pass
     * checks whether this node was the one picked. The return value is the picked state.
     */
    public boolean render(GL2 gl, Vec4 eyePoint, boolean picking)
    {
        if(editable)
        {
            if(picking)
            {
                this.pickColour = BeltezaPickUtil.getPickColour();
                BeltezaPickUtil.addToPickList(pickColour.getRGB(), this);
                picked = false;
            }
            else
            {
                picked = BeltezaPickUtil.getPickedObject() == this;
            }            
        }
             
        // Saving and restoring the current colour keeps the red or pick colour from leaking into
        // later drawing.
        gl.glPushAttrib(GL2.GL_CURRENT_BIT);
        if(picked) 
        {
            gl.glColor3ub((byte) 255, (byte) 0, (byte) 0);
            if(BeltezaPickUtil.isDragging())
            {
                setPosition(LocationHelper.getCursorPositionAsVector());
                // The old value is a Position and the new one a Vec4, so they never compare equal
                // and the event is not suppressed.
                pcs.firePropertyChange("position", Position.ZERO, position);
            }
        }
        else if(picking) 
        {
            gl.glColor3ub((byte) pickColour.getRed(), (byte) pickColour.getGreen(), (byte) pickColour.getBlue());
        }
        gl.glBegin(GL2.GL_POINTS);
            // Drawn relative to the eye point, matching how the layer passes eyePoint in.
            gl.glVertex3d(position.x - eyePoint.x,
                          position.y - eyePoint.y,
                          position.z - eyePoint.z);
        gl.glEnd();
        gl.glPopAttrib();
        return picked;
    }
    // </editor-fold>
}
