/*
 * Models a measured polyline. Left clicks in the render view append MeasureNode points at the
 * cursor until endLine detaches the click listener. Each render call draws the strip, a segment to
 * the cursor while adding, darker draggable handles, and the summed 3D length as text at the first
 * point. The object's location is kept at the middle point (index size/2), both when clicks append
 * points and when a node reports a move through the shared listener pcl. Colour and line width are
 * edited through a property sheet bound by the inner bean info, and their setters push the value
 * to other selected polylines. toDBNode and fromDBNode store the points as indexed X/Y/Z
 * properties with a Count, plus the colour as a packed int and the line width.
 */
package com.belteza.measuring.polyline;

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

public class PolylineObject extends DataObject implements MeasurementRenderable
{

	/**
	 * Ordered vertices of the line; drawing, the length sum and the middle-point location all walk
	 * this list in order.
	 */
	private ArrayList<MeasureNode> points = new ArrayList<MeasureNode>();
    private final MouseAdapter measureMouseAdapter;
    private Color colour = Color.GREEN;
    /**
     * True while clicks are still appending points; it blocks goTo, skips history tracking in
     * render and makes render add a segment to the cursor.
     */
    private boolean adding = false;
    private double lineWidth = 1;
	private DecimalFormat df = new DecimalFormat("#.####");
	/**
	 * Records whether the current drag is already in history, so render takes one snapshot per
	 * drag instead of one per frame.
	 */
	private boolean savedChange = true;
	
	/**
	 * Attached to the nodes created by clicks and by fromDBNode; a node move re-anchors the
	 * location at the middle point and notifies listeners.
	 */
	private final PropertyChangeListener pcl = new PropertyChangeListener()
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Index size / 2 picks the middle point, or the upper of the two middle points for
			// even counts: with four points it is index 2.
			setLocationAsVec4(points.get(points.size() / 2).getPosition()); //update the point location
			firePropertyChanged();
		}
	};
	
    public PolylineObject(BundleContext context, String name, int precision)
    {
    	super(context, new ImageIcon(PolylineObject.class.getClassLoader().getResource("icons/polyline.png")), true, true, false, false);
    	this.name = name;
        measureMouseAdapter = new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent me)
            {
                // Only left clicks add a point; the node is placed at the cursor's world position
                // and the location moves to the new middle point.
                if (SwingUtilities.isLeftMouseButton(me))
                {
                    Vec4 pos = LocationHelper.getCursorPositionAsVector();
                    MeasureNode mn = new MeasureNode(pos, true);
                    mn.addPositionListener(pcl);
                    points.add(mn);
                    setLocationAsVec4(points.get(points.size() / 2).getPosition());
                    adding = true;
                }
            }
        };
        // Registered at once, so a new object collects clicks until endLine, close or fromDBNode
        // removes this listener.
        RenderSettings.addMouseListener(measureMouseAdapter);
        
        setPrecision(precision);
        
        // Binds the colour and lineWidth properties to the inherited property sheet through the
        // inner bean info.
        new BeanBinder(this, sheet, new PolylineBeanInfo());
    }
    
    /**
     * The list must be non-empty, because the middle-point lookup on an empty list throws
     * IndexOutOfBoundsException.
     */
    public void setPoints(List<MeasureNode> pointList)
    {
    	points.clear();
    	points.addAll(pointList);
    	setLocationAsVec4(points.get(points.size() / 2).getPosition());
    }
    
    /**
     * Tag written by toDBNode and matched by the tool when it rebuilds saved objects.
     */
    public static String getXMLTag()
    {
    	return "Polyline";
    }
    
    /**
     * Builds a pattern with one optional digit per decimal place: precision 3 gives "#.###", so
     * 12.34567 prints as 12.346, while zero or a negative value gives "#" and whole numbers.
     */
    public void setPrecision(int precision)
    {
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < precision; i++)
    	{
    		sb.append("#");
    	}
    	
    	if (sb.toString().isEmpty()) //if it's an empty string we just want a # for the integers
    	{
    		df = new DecimalFormat("#");
    	}
    	else
    	{
    		df = new DecimalFormat("#." + sb.toString()); //otherwise one # per decimal place
    	}
    }
    
    /**
     * Hands the writer this object's name and the node positions in point order.
     */
    public void export(OutputWriter writer)
    {
    	List<Vec4> positions = new ArrayList<Vec4>();
    	for (int i = 0; i < points.size(); i++)
    	{
    		positions.add(points.get(i).getPosition());
    	}
    	writer.writeData(getName(), positions);
    }
    
    @Override
    public void goTo()
    {
    	// While points are still being placed, the view does not move to the object.
    	if (!isAdding())
    	{
    		super.goTo();
    	}
    }
    
    /**
     * After this call render drops the cursor segment, and further clicks add no points.
     */
    public void endLine()
    {
        adding = false;
        RenderSettings.removeMouseListener(measureMouseAdapter);
    }
    
    public Color getColour()
    {
        return colour;
    }
    
    public boolean isAdding()
    {
    	return adding;
    }
    
    public double getLineWidth()
    {
        return lineWidth;
     }
    
    /**
     * Takes a history snapshot first, then, when peer notification is on, applies the same width
     * to every other selected polyline through its own setter.
     */
    public void setLineWidth(double width)
    {
    	historySnapshot();
        this.lineWidth = width;
        
        if (getNotifySelectedPeers())
        {
			for (DataObject object : selectedObjects)
			{
				if (!object.equals(this) && (object instanceof PolylineObject))
				{
					((PolylineObject) object).setLineWidth(width);
				}
			}
        }
    }
    
    public void setColour(Color colour)
    {
    	// A null colour is rejected and only refreshes the property sheet, so the editor shows the
    	// kept colour again.
    	if (colour != null)
    	{
    		historySnapshot();
            this.colour = colour;
            
            if (getNotifySelectedPeers())
            {
				for (DataObject object : selectedObjects)
				{
					if (!object.equals(this) && (object instanceof PolylineObject))
					{
						((PolylineObject) object).setColour(colour);
					}
				}
            }
    	}
    	else
    	{
    		updatePropertySheet();
    	}
    }
    
    /**
     * Returns the field itself, so changes made by a caller affect drawing and saving.
     */
    public List<MeasureNode> getPointList()
    {
        return points;
    }

    /**
     * @return true if any of the points is picked
     */
	@Override
    public boolean getPicked()
    {
    	for (MeasureNode node : points)
    	{
    		if (node.isPicked())
    		{
    			return true;
    		}
    	}
    	
        return false;
    }
    
    @Override
    public void render(GL2 gl, Vec4 eyePoint, boolean pick)
    {
    	preRender(gl);
    	
    	if (isEnabled() && !points.isEmpty())
    	{
    		// History is tracked only for finished lines: the first frame of a drag while a node
    		// is picked takes one snapshot, and any frame without a drag re-arms it.
    		if (!adding)
    		{
    			if (getPicked() && !savedChange && BeltezaPickUtil.isDragging())
    			{
    				historySnapshot();
    				savedChange = true;
    			}
    			else if (!BeltezaPickUtil.isDragging())
    			{
    				savedChange = false;
    			}
    		}
    		
    		// The finally block resets colour, line width and point size even if drawing throws,
    		// so later renderables start from these defaults.
    		try
    		{
				gl.glLineWidth(RenderSettings.getLineWidth((float) lineWidth));
				gl.glBegin(GL2.GL_LINE_STRIP);
				
				// Colour components of 0-255 are cast to byte; glColor3ub reads them as unsigned,
				// so 200 still means 200.
				gl.glColor3ub((byte) colour.getRed(), (byte) colour.getGreen(), (byte) colour.getBlue());
				for (MeasureNode point : points)
				{
					// Each vertex is sent relative to eyePoint, the same offset applied to the
					// cursor vertex below.
					gl.glVertex3d(point.getPosition().x - eyePoint.x, point.getPosition().y - eyePoint.y, point.getPosition().z - eyePoint.z);
				}
				
		        // While adding, a last vertex at the cursor draws a segment from the final point
		        // that follows the mouse.
		        if (adding)
		        {
			        Vec4 mousePoint = LocationHelper.getCursorPositionAsVector();
			        gl.glVertex3d(mousePoint.x - eyePoint.x, mousePoint.y - eyePoint.y, mousePoint.z - eyePoint.z);
		        }
				
				gl.glEnd();

				//now render the dragable points.
				if (isPositionEditable())
				{
					gl.glPointSize(RenderSettings.getLineWidth((float) lineWidth * 10)); //points are drawn ten times the line width
					Color newColour = colour.darker().darker(); //draw them a little darker
					gl.glColor3ub((byte) newColour.getRed(), (byte) newColour.getGreen(), (byte) newColour.getBlue());
					for (MeasureNode point : points)
					{
						point.render(gl, eyePoint, pick);
					}
				}
				
				// The length is the sum of straight 3D segment distances: points at (0,0,0),
				// (3,4,0) and (3,4,12) give 5 + 12 = 17. The cursor segment is not counted.
				double length = 0;
				if (points.size() > 1)
				{
					for (int i = 0; i < points.size() - 1; i++)
					{
						length += points.get(i).getPosition().distanceTo3(points.get(i + 1).getPosition());
					}
				}

				// The length is converted to the display unit before formatting, and the unit
				// suffix follows the metric setting.
				String distance = df.format(SystemSettings.convertMeasurement(length, true));
				if (SystemSettings.isMetric())
				{
					distance += " m";
				}
				else
				{
					distance += " ft";
				}
				
				// The label is placed at the screen projection of the first point.
				Vec4 p = LocationHelper.project(points.get(0).getPosition());

				GLUtil.renderText(gl, distance, p, colour.darker().darker(), colour, (float) getDiameter(), getClipSafe());
    		}
    		finally
    		{
    			gl.glColor3f(1, 1, 1);
    			gl.glLineWidth(1);
				gl.glPointSize(1f);
    		}
    	}
    	
    	postRender(gl);
    }

	@Override
	public double getDiameter()
	{
		// The same summed length as in render, with a fallback of 10 when there are zero or one
		// points.
		double length = 10;
		if (points.size() > 1)
		{
			length = 0;
			for (int i = 0; i < points.size() - 1; i++)
			{
				length += points.get(i).getPosition().distanceTo3(points.get(i + 1).getPosition());
			}
		}
		
		return length;
	}
	
    @Override
    public DBNode toDBNode()
    {
        DBNode node = super.toDBNode();
		node.setTagID(getXMLTag());
		// Count tells fromDBNode how many Point_i triples to read; the indices run from 0 to Count
		// - 1.
		node.setProperty("Count", points.size() + "");

		int count = 0;
		for (MeasureNode point : points)
		{
			node.setProperty("Point_" + count + "_X", point.getPosition().x + "");
			node.setProperty("Point_" + count + "_Y", point.getPosition().y + "");
			node.setProperty("Point_" + count + "_Z", point.getPosition().z + "");
			count++;
		}
		
		// getRGB packs the colour into one int; loading rebuilds it with new Color(int), which
		// restores the RGB channels.
		node.setProperty("Colour", colour.getRGB() + "");
		node.setProperty("LineWidth", lineWidth + "");
    	return node;
    }
    
    @Override
    public void fromDBNode(DBNode node)
    {
    	super.fromDBNode(node);
    	// A new list replaces the old one, so points from earlier clicks or loads are dropped, not
    	// merged.
    	points = new ArrayList<MeasureNode>();
    	RenderSettings.removeMouseListener(measureMouseAdapter); //when we load them we dont actually want to be drawing the line between the last point and cursor.
        LocationHelper.resetSearchMode();
    	// A missing or non-numeric property makes these conversions throw, which ends the load.
    	colour = new Color(new Integer(node.getProperty("Colour")));
    	lineWidth = new Double(node.getProperty("LineWidth"));
    	
    	int count = new Integer(node.getProperty("Count"));
    	for (int i = 0; i < count; i++)
    	{
    		double x = new Double(node.getProperty("Point_" + i + "_X"));
    		double y = new Double(node.getProperty("Point_" + i + "_Y"));
    		double z = new Double(node.getProperty("Point_" + i + "_Z"));
    		// Moving a loaded node re-anchors the location, as for a clicked one.
    		MeasureNode mn = new MeasureNode(new Vec4(x, y, z), true);
    		mn.addPositionListener(pcl);
    		points.add(mn);
    	}
    	
    	// Loaded lines are complete, so render skips the cursor segment and tracks drags in
    	// history.
    	adding = false;
    }
    
    @Override
    public void close()
    {
    	super.close();
        // Removing the click listener stops a closed object from collecting points.
        RenderSettings.removeMouseListener(measureMouseAdapter);
    }

	@Override
	public JPanel getEditor()
	{
		return super.getEditor();
	}
	
    /**
     * Exposes colour and lineWidth in the translated advanced category; colour uses the
     * application's colour property editor.
     */
    public class PolylineBeanInfo extends BaseBeanInfo 
    {

        public PolylineBeanInfo()
        {
            super(PolylineObject.class);
            
        	populateBeanInfo(this);
            ExtendedPropertyDescriptor colourProperty = addProperty("colour");
            colourProperty.setCategory(Language.getTranslatedText("Measuring", "advanced"));
            colourProperty.setPropertyEditorClass(BeltezaColourPropertyEditor.class);
            addProperty("lineWidth").setCategory(Language.getTranslatedText("Measuring", "advanced"));
            
        }

    }
    
}
