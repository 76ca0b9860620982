/*
 * Keeps a three-point angle measurement (start, middle, end vertex), lets the user place it with
 * the mouse, and draws it with OpenGL. On creation it registers mouse and motion listeners: the
 * motion listener moves every vertex not yet fixed to the cursor, and each left click fixes one
 * more vertex until the third click removes the listeners and ends placement. Moving any vertex
 * later fires the shared position listener, which moves the object's location to the middle
 * vertex. Rendering draws two segments, the vertex handles and a degree label. The vertices,
 * colour and line width are saved to and restored from a DBNode.
 */
package com.belteza.measuring.angle;

import com.jogamp.opengl.GL2;
import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.beans.ExtendedPropertyDescriptor;
import com.l2fprod.common.demo.BeanBinder;
import com.belteza.api.Language;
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
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;

public class AngleObject extends DataObject implements MeasurementRenderable
{
  /**
   * The three vertices start at the origin and are moved to the cursor by the motion listener
   * until they are fixed by clicks.
   */
  private MeasureNode startV = new MeasureNode(Vec4.ZERO, true);
  private MeasureNode midV = new MeasureNode(Vec4.ZERO, true);
  private MeasureNode endV = new MeasureNode(Vec4.ZERO, true);
  /**
   * Counts the left clicks made during placement: 0 means no vertex is fixed, 1 the start, 2 start
   * and middle, and 3 ends placement.
   */
  private int clickCount = 0;
  final private MouseAdapter measureMouseAdapter;
  final private MouseMotionAdapter measureMotionAdapter;
  /**
   * Replaced by setPrecision from the constructor, so this pattern only holds until then.
   */
  private DecimalFormat decimalFormat = new DecimalFormat("#.##");
  private Color colour = Color.GREEN;
  /**
   * True while the vertices are still being placed with the mouse; set false after the third click
   * or when loaded from a DBNode.
   */
  private boolean adding = true;
  private int lineWidth = 1;
  /**
   * Makes sure a history snapshot is taken only once per drag; render resets it whenever no drag
   * is in progress.
   */
  private boolean savedChange = true;

  //-----------------------------------------------------------------------------------------
  public AngleObject(BundleContext context, String name, int precision)
  {
    super(context, new ImageIcon(AngleObject.class.getClassLoader().getResource("icons/angle.png")), true, true, false, false);
    this.name = name;
    setPrecision(precision);
    // positionListener is declared below, but field initializers run before the constructor body,
    // so it is already set here.
    startV.addPositionListener(positionListener);
    midV.addPositionListener(positionListener);
    endV.addPositionListener(positionListener);

    // Each branch moves only the vertices not yet fixed, so later clicks leave earlier vertices
    // where they were.
    measureMotionAdapter = new MouseMotionAdapter()
    {
      @Override
      public void mouseMoved(MouseEvent event)
      {
        if (clickCount == 0)
        {
          startV.setPosition(LocationHelper.getCursorPositionAsVector());
          midV.setPosition(LocationHelper.getCursorPositionAsVector());
          endV.setPosition(LocationHelper.getCursorPositionAsVector());
        }
        else if (clickCount == 1)
        {
          midV.setPosition(LocationHelper.getCursorPositionAsVector());
          endV.setPosition(LocationHelper.getCursorPositionAsVector());
        }
        else if (clickCount == 2)
        {
          endV.setPosition(LocationHelper.getCursorPositionAsVector());
          setLocationAsVec4(midV.getPosition());
        }
      }
    };

    measureMouseAdapter = new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent me)
      {
        // Only a left click that is not a popup trigger counts, so context menus do not fix a
        // vertex.
        if (me.isPopupTrigger() == false && SwingUtilities.isLeftMouseButton(me))
        {
          me.consume();
          clickCount++;
          // On the third click all vertices are fixed, so placement ends: the listeners come off
          // and the search mode set in the constructor is reset.
          if (clickCount == 3)
          {
            RenderSettings.removeMouseListener(measureMouseAdapter);
            RenderSettings.removeMouseMotionListener(measureMotionAdapter);
            LocationHelper.resetSearchMode();
            adding = false;
          }
        }
      }
    };
    // Placement starts as soon as the object is constructed; fromDBNode and close remove these
    // listeners again.
    RenderSettings.addMouseListener(measureMouseAdapter);
    RenderSettings.addMouseMotionListener(measureMotionAdapter);
    LocationHelper.setSearchMode(0, 0);
    // Binds this object's properties to the property sheet through the bean info below.
    new BeanBinder(this, sheet, new MeasureBeanInfo());
  }

  /**
   * Shared by all three vertices, so moving any of them keeps the object's location on the middle
   * vertex and notifies listeners.
   */
  private final PropertyChangeListener positionListener = new PropertyChangeListener()
  {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      setLocationAsVec4(midV.getPosition());
      firePropertyChanged();
    }
  };

  //-----------------------------------------------------------------------------------------
  public void export(OutputWriter writer)
  {
    // Writes the positions in the fixed order start, middle, end under the object's name.
    List<Vec4> newPos = new ArrayList<Vec4>();
    newPos.add(startV.getPosition());
    newPos.add(midV.getPosition());
    newPos.add(endV.getPosition());
    writer.writeData(getName(), newPos);
  }

  //-----------------------------------------------------------------------------------------
  @Override
  public void goTo()
  {
    // While the vertices are still being placed there is no finished position to go to, so the
    // request is ignored.
    if (!isAdding())
      super.goTo();
  }

  //-----------------------------------------------------------------------------------------
  public static String getXMLTag()
  {
    return "Angle";
  }

  //-----------------------------------------------------------------------------------------
  public void setPrecision(int precision)
  {
    // Builds one '#' per decimal place, e.g. precision 2 gives "#.##", which formats 45.678 as
    // "45.68"; zero or a negative precision gives "#", whole degrees.
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < precision; i++)
      sb.append("#");
    if (sb.toString().isEmpty())
      decimalFormat = new DecimalFormat("#");
    else
      decimalFormat = new DecimalFormat("#." + sb.toString());
  }

  //-----------------------------------------------------------------------------------------
  public Color getColour()
  {
    return colour;
  }

  //-----------------------------------------------------------------------------------------
  public boolean isAdding()
  {
    return adding;
  }

  //-----------------------------------------------------------------------------------------
  public int getLineWidth()
  {
    return lineWidth;
  }

  //-----------------------------------------------------------------------------------------
  public void setLineWidth(int width)
  {
    lineWidth = width;
  }

  //----------------------------------------------------------------------------------------
  public double getAngle()
  {
    // calculate the angle
    Vec4 toStart = midV.getPosition().subtract3(startV.getPosition());
    Vec4 toEnd = midV.getPosition().subtract3(endV.getPosition());
    // Both vectors point from an outer vertex toward the middle one, so the angle between them
    // equals the angle at the middle vertex; e.g. start (1,0,0), middle at the origin and end
    // (0,1,0) give vectors (-1,0,0) and (0,-1,0) and 90 degrees.
    return toStart.angleBetween3(toEnd).degrees;
  }

  //-----------------------------------------------------------------------------------------
  public void setColour(Color colour)
  {
    // A null colour is not applied; the property sheet is refreshed instead so the editor shows
    // the current colour again.
    if (colour != null)
    {
      // The snapshot is taken before the change so the previous colour can be restored.
      historySnapshot();
      this.colour = colour;
      // When peer notification is on, the same colour goes to every other selected AngleObject.
      if (getNotifySelectedPeers())
        for (DataObject object : selectedObjects)
          if (!object.equals(this) && object instanceof AngleObject)
            ((AngleObject) object).setColour(colour);
    }
    else
      updatePropertySheet();
  }

  //----------------------------------------------------------------------------------------
  @Override
  public boolean getPicked()
  {
    // The object counts as picked when any one of its three vertices is picked.
    if (startV.isPicked())
      return true;
    if (midV.isPicked())
      return true;
    if (endV.isPicked())
      return true;
    return false;
  }

  //-----------------------------------------------------------------------------------------
  @Override
  public void render(GL2 gl, Vec4 eyePoint, boolean pick)
  {
    preRender(gl);
    if (isEnabled())
    {
      if (!adding)
      {
        // After placement, the first frame of a drag on a picked vertex takes one history
        // snapshot; once the drag stops the flag clears, ready for the next drag.
        if (getPicked() && !savedChange && BeltezaPickUtil.isDragging())
        {
          historySnapshot();
          savedChange = true;
        }
        else if (!BeltezaPickUtil.isDragging())
          savedChange = false;
      }
      if (startV != null)
      {
        try
        {
          gl.glLineWidth(RenderSettings.getLineWidth(lineWidth));
          // GL_LINES takes vertices in pairs, so the four vertices draw two segments, start to
          // middle and middle to end, with the middle vertex sent twice; each coordinate is offset
          // by eyePoint.
          gl.glBegin(GL2.GL_LINES);
          gl.glColor3ub((byte) colour.getRed(), (byte) colour.getGreen(), (byte) colour.getBlue());
          gl.glVertex3d(startV.getPosition().x - eyePoint.x, startV.getPosition().y - eyePoint.y, startV.getPosition().z - eyePoint.z);
          gl.glVertex3d(midV.getPosition().x - eyePoint.x, midV.getPosition().y - eyePoint.y, midV.getPosition().z - eyePoint.z);

          gl.glVertex3d(midV.getPosition().x - eyePoint.x, midV.getPosition().y - eyePoint.y, midV.getPosition().z - eyePoint.z);
          gl.glVertex3d(endV.getPosition().x - eyePoint.x, endV.getPosition().y - eyePoint.y, endV.getPosition().z - eyePoint.z);
          gl.glEnd();
          // Vertex handles are drawn only when positions can be edited, as round points ten times
          // the line width in a darker shade.
          if (isPositionEditable())
          {
            gl.glPointSize(RenderSettings.getLineWidth(lineWidth * 10.0f));
            Color newColour = colour.darker().darker();
            gl.glColor3ub((byte) newColour.getRed(), (byte) newColour.getGreen(), (byte) newColour.getBlue());
            gl.glEnable(GL2.GL_POINT_SMOOTH);
            startV.render(gl, eyePoint, pick);
            midV.render(gl, eyePoint, pick);
            endV.render(gl, eyePoint, pick);
          }
          // The label is the angle in degrees, formatted with the precision set by setPrecision.
          String angle = decimalFormat.format(getAngle());
          gl.glColor3ub((byte) colour.getRed(), (byte) colour.getGreen(), (byte) colour.getBlue());
          // render the angle text
          Vec4 labelPosition = LocationHelper.project(midV.getPosition().add3(midV.getPosition()).divide3(2));
          // The label sits at the middle vertex projected to the screen, and its size argument is
          // the start-to-end distance from getDiameter.
          GLUtil.renderText(gl, angle + "\u00b0", labelPosition, colour.darker().darker(), colour, (float) getDiameter(), getClipSafe());
        }
        finally
        {
          // Restores line width, point size and colour even if drawing throws, so later
          // renderables do not inherit this object's settings.
          gl.glLineWidth(1.0f);
          gl.glPointSize(1.0f);
          gl.glColor3f(1.0f, 1.0f, 1.0f);
        }
      }
    }
    postRender(gl);
  }

  //-----------------------------------------------------------------------------------------
  @Override
  public void close()
  {
    super.close();
    RenderSettings.removeMouseListener(measureMouseAdapter);
    RenderSettings.removeMouseMotionListener(measureMotionAdapter);
    // After placement ends the search mode has already been reset, so it is reset here only if the
    // object is closed mid-placement.
    if (adding)
    {
      LocationHelper.resetSearchMode();
    }
  }

  //----------------------------------------------------------------------------------------
  @Override
  public double getDiameter()
  {
    // Distance from the start to the end vertex, also used as the label size in render.
    return startV.getPosition().distanceTo3(endV.getPosition());
  }

  //-----------------------------------------------------------------------------------------
  @Override
  public DBNode toDBNode()
  {
    DBNode node = super.toDBNode();

    // Coordinates are stored as decimal strings, the colour as the packed integer from getRGB and
    // the width as an integer string.
    node.setTagID(getXMLTag());
    node.setProperty("Start_X", "" + startV.getPosition().x);
    node.setProperty("Start_Y", "" + startV.getPosition().y);
    node.setProperty("Start_Z", "" + startV.getPosition().z);

    node.setProperty("Mid_X", "" + midV.getPosition().x);
    node.setProperty("Mid_Y", "" + midV.getPosition().y);
    node.setProperty("Mid_Z", "" + midV.getPosition().z);

    node.setProperty("End_X", "" + endV.getPosition().x);
    node.setProperty("End_Y", "" + endV.getPosition().y);
    node.setProperty("End_Z", "" + endV.getPosition().z);

    node.setProperty("Colour", "" + colour.getRGB());
    node.setProperty("LineWidth", "" + lineWidth);
    return node;
  }

  //-----------------------------------------------------------------------------------------
  @Override
  public void fromDBNode(DBNode node)
  {
    // A missing or non-numeric property makes the Double or Integer constructor throw, so every
    // key written by toDBNode has to be present.
    super.fromDBNode(node);
    startV.setPosition(new Vec4(new Double(node.getProperty("Start_X")), new Double(node.getProperty("Start_Y")),
            new Double(node.getProperty("Start_Z"))));
    endV.setPosition(new Vec4(new Double(node.getProperty("End_X")), new Double(node.getProperty("End_Y")),
            new Double(node.getProperty("End_Z"))));
    midV.setPosition(new Vec4(new Double(node.getProperty("Mid_X")), new Double(node.getProperty("Mid_Y")),
            new Double(node.getProperty("Mid_Z"))));
    // The constructor started mouse placement; a loaded angle already has its vertices, so
    // placement is switched off here.
    RenderSettings.removeMouseListener(measureMouseAdapter);
    RenderSettings.removeMouseMotionListener(measureMotionAdapter);
    LocationHelper.resetSearchMode();
    // new Color(int) takes only the RGB bits of the stored value, so the restored colour is
    // opaque.
    colour = new Color(new Integer(node.getProperty("Colour")));
    lineWidth = new Integer(node.getProperty("LineWidth"));
    adding = false;
  }

  //-----------------------------------------------------------------------------------------
  @Override
  public JPanel getEditor()
  {
    return super.getEditor();
  }

  //-----------------------------------------------------------------------------------------
  public class MeasureBeanInfo extends BaseBeanInfo
  {
    //-----------------------------------------------------------------------------------------
    public MeasureBeanInfo()
    {
      // Describes the property sheet entries for this object: colour and line width, both in the
      // translated "advanced" category.
      super(AngleObject.class);

      populateBeanInfo(this);

      ExtendedPropertyDescriptor colourProperty = addProperty("colour");
      colourProperty.setCategory(Language.getTranslatedText("Measuring", "advanced")); // NOI18N
      // The colour uses the application's own colour editor instead of the default one.
      colourProperty.setPropertyEditorClass(BeltezaColourPropertyEditor.class);

      ExtendedPropertyDescriptor width = addProperty("lineWidth");
      width.setCategory(Language.getTranslatedText("Measuring", "advanced")); // NOI18N
    }

  }
}
