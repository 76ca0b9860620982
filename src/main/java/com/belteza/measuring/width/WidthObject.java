/*
 * Measures the perpendicular width between a picked segment and a line parallel to it. Three
 * clicks feed the mouse adapter: the first two fix a segment, and calculateTangentPoint snaps the
 * third so it sits opposite the segment's midpoint, after which the adapter is removed and adding
 * turns false. Every frame, render draws the segment, the line from its midpoint to the third
 * point and a distance label, previewing at the cursor until three points exist. selectedPoints is
 * the shared state, and export, getStartEndPoints, toDBNode and fromDBNode all read or rebuild it
 * in start, end, tangent order.
 */
package com.belteza.measuring.width;

import com.jogamp.opengl.GL2;
import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.beans.ExtendedPropertyDescriptor;
import com.l2fprod.common.demo.BeanBinder;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.OutputWriter;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.gl.GLUtil;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.ui.BeltezaColourPropertyEditor;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.measuring.MeasureNode;
import com.belteza.measuring.MeasurementRenderable;
import com.belteza.measuring.Segmentable;

import gov.nasa.worldwind.geom.Line;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;

public class WidthObject extends DataObject implements MeasurementRenderable, Segmentable {

    /**
     * Adds the clicked points; registered in the constructor and removed once the third point is
     * placed, on load from a DBNode, or on close.
     */
    private final MouseAdapter measureMouseAdapter;
    /**
     * Replaced by setPrecision in the constructor, so this pattern only holds until then.
     */
    private DecimalFormat df = new DecimalFormat("#.####");
    private Color colour = Color.GREEN;
    /**
     * True while points are still being placed; goTo, cancelling from the tool and drag history
     * tracking in render all depend on it.
     */
    private boolean adding = true;
    private int lineWidth = 1;
	/**
	 * Holds up to three nodes in a fixed order: segment start, segment end, tangent point. Many
	 * methods index it directly and rely on that order.
	 */
	private final ArrayList<MeasureNode> selectedPoints = new ArrayList<MeasureNode>();
	/**
	 * Records whether the current drag has already taken a history snapshot, so one drag gives one
	 * snapshot rather than one per frame.
	 */
	private boolean savedChange = true;
	
    /**
     * Attached to every node; whichever node moves, the object's location is reset to the first
     * point before listeners are told.
     */
    private final PropertyChangeListener pcl = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
        	setLocationAsVec4(selectedPoints.get(0).getPosition());
        	firePropertyChanged();
        }
    };

    public WidthObject(final BundleContext context, String name, int precision) {
        super(context, new ImageIcon(WidthObject.class.getClassLoader().getResource("icons/width.png")), true, true, false,
                false);
        this.name = name;
        setPrecision(precision);
        measureMouseAdapter = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                // Only plain left clicks count; consuming the event keeps the click from being
                // handled elsewhere too.
                if (!me.isPopupTrigger() && SwingUtilities.isLeftMouseButton(me)) {
                    me.consume();
                    // The first and second clicks take the cursor position as it is; the third is
                    // snapped onto the perpendicular through the segment's midpoint and ends
                    // placement.
                    if (selectedPoints.size() < 2) {
                		MeasureNode mn = new MeasureNode(LocationHelper.getCursorPositionAsVector(), true);
                		mn.addPositionListener(pcl);
                		selectedPoints.add(mn);
                    } else {
                		MeasureNode mn = new MeasureNode(calculateTangentPoint(LocationHelper.getCursorPositionAsVector()), true);
                		mn.addPositionListener(pcl);
                		selectedPoints.add(mn);
                        RenderSettings.removeMouseListener(measureMouseAdapter);
                        LocationHelper.resetSearchMode();
                        adding = false;
                    }
                    // The location follows the first point after each click.
                    setLocationAsVec4(selectedPoints.get(0).getPosition());
                }
            }
            
        };
        RenderSettings.addMouseListener(measureMouseAdapter);
        LocationHelper.setSearchMode(0, 0);

        // Binds this object's bean properties, as described by MeasureBeanInfo, to the property
        // sheet.
        new BeanBinder(this, sheet, new MeasureBeanInfo());
    }
    
    @Override
    public List<Vec4> getStartEndPoints() {
    	List<Vec4> points = new ArrayList<Vec4>();
    	// Needs the tangent point, so with fewer than three points the list is empty; otherwise it
    	// holds the segment midpoint, then the tangent point. For example, start (0,0,0), end
    	// (4,0,0) and tangent (2,3,0) give (2,0,0) and (2,3,0).
    	if (selectedPoints.size() > 2) {
    		points.add(selectedPoints.get(0).getPosition().add3(selectedPoints.get(1).getPosition()).divide3(2));
    		points.add(selectedPoints.get(2).getPosition());
    	}
    	return points;
    }

    /**
     * Exposes colour, with its own colour editor, and lineWidth under the advanced category of the
     * property sheet.
     */
    public class MeasureBeanInfo extends BaseBeanInfo {

        public MeasureBeanInfo() {
            super(WidthObject.class);
            populateBeanInfo(this);
            ExtendedPropertyDescriptor colourDescriptor = addProperty("colour");
            colourDescriptor.setCategory(Language.getTranslatedText("Measuring", "advanced"));
            colourDescriptor.setPropertyEditorClass(BeltezaColourPropertyEditor.class);
            addProperty("lineWidth").setCategory(Language.getTranslatedText("Measuring", "advanced"));

        }
    }

    @Override
    public void goTo() {
        // Navigation is skipped while points are still being placed.
        if (!isAdding()) {
            super.goTo();
        }
    }
    
    public void export(OutputWriter writer) {
        // Writes nothing until all three points exist; the written pair matches getStartEndPoints.
        if (selectedPoints.size() == 3) {
            Vec4 v1 = selectedPoints.get(0).getPosition();
            Vec4 v2 = selectedPoints.get(1).getPosition();
            Vec4 v3 = selectedPoints.get(2).getPosition();
            Vec4 mv = v1.add3(v2).divide3(2);
            List<Vec4> positions = new ArrayList<Vec4>();
            positions.add(mv);
            positions.add(v3);
            writer.writeData(getName(), positions);
        }
    }


    public static String getXMLTag() {
    	return "Width";
    }

    /**
     * Builds a pattern with precision optional decimals: 3 gives "#.###", which formats 1.23456 as
     * 1.235. Zero or a negative value gives "#", which rounds to a whole number.
     */
    public void setPrecision(int precision) {
        StringBuilder sb = new StringBuilder();
        for (int d = 0; d < precision; d++) {
            sb.append("#");
        }
        if (sb.toString().isEmpty()) {
            df = new DecimalFormat("#");
        } else {
            df = new DecimalFormat("#." + sb.toString());
        }
    }

    // Point on the line through target, parallel to the first segment, closest to that segment's midpoint.
    private Vec4 calculateTangentPoint(Vec4 target) {
        Vec4 start = selectedPoints.get(0).getPosition();
        Vec4 end = selectedPoints.get(1).getPosition();
        // The parallel line is taken as a segment reaching ten segment lengths each way from
        // target, so a nearest point beyond that range is clamped to an end. Example: start
        // (0,0,0), end (4,0,0) and target (10,3,0) give midpoint (2,0,0) and result (2,3,0).
        Vec4 vector = end.subtract3(start);
        Vec4 farPoint = target.add3(vector.multiply3(10.0));
        Vec4 nearPoint = target.subtract3(vector.multiply3(10.0));
        return Line.nearestPointOnSegment(nearPoint, farPoint, start.add3(end).divide3(2.0));
    }

    public Color getColour() {
        return colour;
    }

    public boolean isAdding() {
        return adding;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int width) {
        lineWidth = width;
    }

    public void setColour(Color colour) {
        // A null colour keeps the current one and only refreshes the property sheet.
        if (colour != null) {
            // The snapshot is taken before the change, so history holds the old colour.
            historySnapshot();
            this.colour = colour;
            // When peers are notified, every other selected WidthObject gets the same colour.
            if (getNotifySelectedPeers()) {
                for (DataObject object : selectedObjects) {
                    if (!object.equals(this)) {
                        if (object instanceof WidthObject) {
                            ((WidthObject) object).setColour(colour);
                        }
                    }
                }
            }
        } else {
            updatePropertySheet();
        }
    }
    
	@Override
	public boolean getPicked() {
		// The object counts as picked if any of its nodes is picked.
		for (MeasureNode node: selectedPoints) {
			if (node.isPicked()) {
				return true;
			}
		}
		return false;
	}


    @Override
    public void render(GL2 gl, Vec4 eyePoint, boolean pick) {
    	preRender(gl);
        if (isEnabled() && !selectedPoints.isEmpty()) {
            try {
            	// Once placement is done, the first frame of a drag on a picked node records one
            	// history snapshot, and any frame without a drag re-arms it.
            	if (!adding) {
            		if (getPicked() && !savedChange && BeltezaPickUtil.isDragging()) {        			
            			historySnapshot();
            			savedChange = true;
            		} else if (!BeltezaPickUtil.isDragging()) {
            			savedChange = false;
            		}
                }
                // Until the end and tangent points exist, the cursor position supplies them, which
                // previews the next click: with one point, the segment runs to the cursor.
                MeasureNode startNode = selectedPoints.get(0);
                MeasureNode endNode = new MeasureNode(LocationHelper.getCursorPositionAsVector(), false);
                MeasureNode tangentNode = new MeasureNode(LocationHelper.getCursorPositionAsVector(), false);
                if (selectedPoints.size() > 1) {
                    endNode = selectedPoints.get(1);
                    // With two points, the tangent preview is the cursor snapped the same way the
                    // third click would snap it.
                    tangentNode.setPosition(calculateTangentPoint(LocationHelper.getCursorPositionAsVector()));
                    if (selectedPoints.size() > 2) {
                        // The stored tangent point is re-snapped every frame, so after the start
                        // or end point is dragged it stays on the perpendicular through the new
                        // midpoint.
                        selectedPoints.get(2).setPosition(calculateTangentPoint(selectedPoints.get(2).getPosition()));
                    	tangentNode.setPosition(selectedPoints.get(2).getPosition());
                    }
                }
                
                // The segment midpoint; the width is measured from here to the tangent point.
                Vec4 posV = startNode.getPosition().add3(endNode.getPosition()).divide3(2.0);
                Color newColour = colour.darker().darker();
                // Depth testing and depth writes are off so the lines draw over everything; the
                // finally block turns them back on.
                gl.glDisable(GL2.GL_DEPTH_TEST);
                gl.glDepthMask(false);
                gl.glLineWidth(RenderSettings.getLineWidth(lineWidth));
                gl.glBegin (GL2.GL_LINES);
                gl.glColor3ub ((byte) newColour.getRed(), (byte) newColour.getGreen(), (byte) newColour.getBlue());
                // Every vertex here is given relative to eyePoint, and the nodes receive the same
                // eyePoint.
                gl.glVertex3d(startNode.getPosition().x - eyePoint.x, startNode.getPosition().y - eyePoint.y, 
                		startNode.getPosition().z - eyePoint.z);
                gl.glVertex3d(endNode.getPosition().x - eyePoint.x, endNode.getPosition().y - eyePoint.y, 
                		endNode.getPosition().z - eyePoint.z);
                gl.glEnd ();
                
                // The width line is drawn in the full colour, unlike the darker segment.
                gl.glBegin (GL2.GL_LINES);
                gl.glColor3ub ((byte) colour.getRed(), (byte) colour.getGreen(), (byte) colour.getBlue());
                gl.glVertex3d(tangentNode.getPosition().x - eyePoint.x, tangentNode.getPosition().y - eyePoint.y, 
                		tangentNode.getPosition().z - eyePoint.z);
                gl.glVertex3d(posV.x - eyePoint.x, posV.y - eyePoint.y, 
                		posV.z - eyePoint.z);
                gl.glEnd ();
                // Nodes are drawn only when the position is editable, with a point size ten times
                // the line width.
                if (isPositionEditable()) {
                    gl.glColor3ub ((byte) newColour.getRed(), (byte) newColour.getGreen(), (byte) newColour.getBlue());
                    gl.glPointSize(RenderSettings.getLineWidth(lineWidth * 10.0F));
                	for (MeasureNode node : selectedPoints) {
                		node.render(gl, eyePoint, pick);
                	}
                }
                
                // The label is the midpoint-to-tangent distance after unit conversion; if the
                // conversion returns 2.5, the label reads "2.5 m" in metric mode.
                String distance = df.format(SystemSettings.convertMeasurement(posV.distanceTo3(tangentNode.getPosition()),
                        true));
                if (SystemSettings.isMetric()) {
                    distance += " m";
                } else {
                    distance += " ft";
                }
                gl.glColor3ub ((byte) colour.getRed(), (byte) colour.getGreen(), (byte) colour.getBlue());
                // The label sits at the tangent point projected to the screen and is sized by the
                // segment length through getDiameter.
                Vec4 p = LocationHelper.project(tangentNode.getPosition());
                GLUtil.renderText(gl, distance, p, colour.darker().darker(), colour, 
                		(float) getDiameter(), getClipSafe());
            } finally {
                // Restores GL defaults even if drawing throws.
                gl.glLineWidth(1);
                gl.glPointSize(1);
                gl.glEnable(GL2.GL_DEPTH_TEST);
                gl.glDepthMask(true);
                gl.glColor3f(1, 1, 1);
                gl.glDisable(GL2.GL_POINT_SMOOTH);
            }
        }
        postRender(gl);
    }

    @Override
    public double getDiameter() {
		// The segment length once two points exist, e.g. (0,0,0) to (4,0,0) gives 4.
		if (selectedPoints.size() >= 2) {			
			return selectedPoints.get(1).getPosition().distanceTo3(selectedPoints.get(0).getPosition());
		}
        return super.getDiameter();
    }

    @Override
    public DBNode toDBNode() {
        // Needs all three points; called before the third click, indexing the list throws.
        DBNode node = super.toDBNode();
        node.setTagID(getXMLTag());
        node.setProperty("Start_X", "" + selectedPoints.get(0).getPosition().x);
        node.setProperty("Start_Y", "" + selectedPoints.get(0).getPosition().y);
        node.setProperty("Start_Z", "" + selectedPoints.get(0).getPosition().z);
        node.setProperty("End_X", "" + selectedPoints.get(1).getPosition().x);
        node.setProperty("End_Y", "" + selectedPoints.get(1).getPosition().y);
        node.setProperty("End_Z", "" + selectedPoints.get(1).getPosition().z);
        node.setProperty("Tangent_X", "" + selectedPoints.get(2).getPosition().x);
        node.setProperty("Tangent_Y", "" + selectedPoints.get(2).getPosition().y);
        node.setProperty("Tangent_Z", "" + selectedPoints.get(2).getPosition().z);

        // The colour is saved as its packed RGB int, which fromDBNode reads back with new
        // Color(int).
        node.setProperty("Colour", "" + colour.getRGB());
        node.setProperty("LineWidth", "" + lineWidth);
        return node;
    }

    @Override
    public void fromDBNode(DBNode node) {
        super.fromDBNode(node);
        // Rebuilds the three nodes in the start, end, tangent order used throughout; a missing or
        // non-numeric property makes the Double constructor throw.
        selectedPoints.clear();
        selectedPoints.add(new MeasureNode(new Vec4(new Double(node.getProperty("Start_X")),
        		new Double(node.getProperty("Start_Y")),
        		new Double(node.getProperty("Start_Z"))), true));
        selectedPoints.add(new MeasureNode(new Vec4(new Double(node.getProperty("End_X")),
        		new Double(node.getProperty("End_Y")),
        		new Double(node.getProperty("End_Z"))), true));
        selectedPoints.add(new MeasureNode(new Vec4(new Double(node.getProperty("Tangent_X")),
        		new Double(node.getProperty("Tangent_Y")),
        		new Double(node.getProperty("Tangent_Z"))), true));
        // Loaded nodes need the same listener as clicked ones, so moving them updates the
        // location.
        for (MeasureNode mn : selectedPoints) {
            mn.addPositionListener(pcl);
        }
        // Undoes the click setup the constructor installed, since a loaded object is already
        // complete.
        RenderSettings.removeMouseListener(measureMouseAdapter);
        LocationHelper.resetSearchMode();
        colour = new Color(new Integer(node.getProperty("Colour")));
        lineWidth = new Integer(node.getProperty("LineWidth"));
        adding = false;
    }

    @Override
    public void close() {
        super.close();
        // Removes the click listener and resets the search mode in case the object is closed
        // before its third point.
        RenderSettings.removeMouseListener(measureMouseAdapter);
        if (adding) {
            LocationHelper.resetSearchMode();
        }
    }

    @Override
    public JPanel getEditor() {
        return super.getEditor();
    }

}
