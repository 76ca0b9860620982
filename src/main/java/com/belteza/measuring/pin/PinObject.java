/*
 * A single-point pin that draws its position as Z, Y and X values beside a pickable MeasureNode. A
 * new pin starts in adding mode: mouse motion moves it to the cursor position, and a left click
 * ends adding and removes both listeners. fromDBNode ends adding straight away for pins loaded
 * from storage. The node's position listener copies each node move back into the object's location
 * and fires a property change. setPrecision rebuilds the number format. The colour is edited
 * through the bean sheet, can spread to other selected pins, and is saved with toDBNode.
 */
package com.belteza.measuring.pin;

import com.jogamp.opengl.GL2;
import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.beans.ExtendedPropertyDescriptor;
import com.l2fprod.common.demo.BeanBinder;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.coordinates.SystemCoordinates;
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

/**
 * A PIN SHOWING THE COORDINATES OF A SINGLE POSITION.
 */
public class PinObject extends DataObject implements MeasurementRenderable {

    private MouseAdapter measureMouseAdapter;
    private MouseMotionAdapter measureMotionAdapter;
    /**
     * Four decimal places by default; setPrecision, called from the constructor, replaces it.
     */
    private DecimalFormat df = new DecimalFormat("#.####");
    private Color colour = Color.GREEN;
    /**
     * True from construction until a left click or fromDBNode places the pin.
     */
    private boolean adding = true;
    private final MeasureNode node = new MeasureNode(Vec4.ZERO,true);
    /**
     * Makes sure each drag records only one history snapshot.
     */
    private boolean savedChange = true;
    private final PropertyChangeListener pcl =  new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Keeps the object's location equal to the node's position whenever the node reports a
            // move, for example while it is dragged.
            setLocationAsVec4(node.getPosition());
            firePropertyChanged();
        }
    };

    /**
     * A DATA OBJECT TO HOLD A MEASUREMENT.
     * 
     * @param context  the bundle context
     * @param name the name of the object.
     * @param precision the number of decimal places shown.
     */
    public PinObject(final BundleContext context, String name,int precision) {
        super(context, new ImageIcon(PinObject.class.getClassLoader().getResource("icons/pinmeasure.png")),
                true, true, false, false);
        this.name = name;
        // The listener is attached before any listener could move the node.
        node.addPositionListener(pcl);
        setPrecision(precision);
        
        measureMotionAdapter = new MouseMotionAdapter() {

            @Override
            public void mouseMoved(MouseEvent event) {
                // While adding, the pin follows the cursor, and the node is moved to the same
                // position.
                setLocationAsVec4(LocationHelper.getCursorPositionAsVector());
                node.setPosition(getLocationAsVec4());
            }
        };

        measureMouseAdapter = new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent me) {
                // Only a left click that is not a popup trigger places the pin. It is consumed and
                // the placement listeners are removed.
                if (!me.isPopupTrigger() && SwingUtilities.isLeftMouseButton(me)) {
                    me.consume();
                    RenderSettings.removeMouseListener(measureMouseAdapter);
                    RenderSettings.removeMouseMotionListener(measureMotionAdapter);
                    LocationHelper.resetSearchMode();
                    adding = false;
                }
            }
        };

        // Construction itself starts placement, so the object follows the mouse as soon as it
        // exists.
        RenderSettings.addMouseListener(measureMouseAdapter);
        RenderSettings.addMouseMotionListener(measureMotionAdapter);
        LocationHelper.setSearchMode(0, 0);

        // Binds the property sheet to this object using the colour property described by
        // MeasureBeanInfo.
        new BeanBinder(this, sheet, new MeasureBeanInfo());
    }

    /**
     * Builds the format from the precision. For example, 3 gives "#.###", while 0 or a negative
     * value gives "#" with no decimals.
     */
    public void setPrecision(int precision) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < precision; i++) {
            sb.append("#");
        }
        if (sb.toString().isEmpty()) {
            df = new DecimalFormat("#");
        } else {
            df = new DecimalFormat("#."+sb.toString());
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void export(OutputWriter writer) {
        // Exports the pin as a one-point list under its name.
        List<Vec4> newPos = new ArrayList<Vec4>();
        newPos.add(getLocationAsVec4());
        writer.writeData(getName(), newPos);
    }

    /**
     * @return THE XML TAG FOR THIS OBJECT.
     */
    public static String getXMLTag() {
        // PinTool accepts any stored node whose tag contains this value.
        return "Pin";
    }

    /**
     * INHERITED BEAN METHOD TO NOT ALLOW GOING TO ACTIVE COORDINATES.
     */
    @Override
    public void goTo() {
        // While adding, the location follows the cursor, so going to it is skipped.
        if (!isAdding()) {
            super.goTo();
        }
    }

    /**
     * REMOVES ALL LISTENERS ACTIVE.
     */
    @Override
    public void close() {
        super.close();
        // Also removes the placement listeners and resets the search mode in case the pin is
        // closed while still adding.
        RenderSettings.removeMouseListener(measureMouseAdapter);
        RenderSettings.removeMouseMotionListener(measureMotionAdapter);
        if (adding) {
            LocationHelper.resetSearchMode();
        }
    }

    /**
     * @return THE COLOUR OF THE PIN.
     */
    public Color getColour() {
        return colour;
    }

    /**
     * @return <b>true</b> if the object is in 'adding' mode.
     */
    public boolean isAdding() {
        return adding;
    }

    /**
     * @param colour THE COLOUR OF THE PIN.
     */
    public void setColour(Color colour) {
        // A non-null colour takes a history snapshot before changing, so the change can be undone.
        // It is then applied to the other selected PinObjects when peer notification is on.
        if (colour != null) {
            historySnapshot();
            this.colour = colour;
            if (super.getNotifySelectedPeers()) {
                for (DataObject object : selectedObjects) {
                    if (!object.equals(this)) {
                        if (object instanceof PinObject) {
                            ((PinObject) object).setColour(colour);
                        }
                    }
                }
            }
        } else {
            // A null colour leaves the pin unchanged and only refreshes the property sheet.
            updatePropertySheet();
        }
    }

    @Override
    public boolean getPicked() {
        return node.isPicked();
    }

    @Override
    public void render(GL2 gl, Vec4 eyePoint, boolean pick) {
        preRender(gl);
        if (isEnabled()) {
            // While a placed pin's node is picked and dragged, the first frame of the drag takes
            // one snapshot. Frames without dragging clear the flag, so the next drag can record
            // again.
            if (!adding) {
                if (getPicked() && !savedChange && BeltezaPickUtil.isDragging()) {
                    historySnapshot();
                    savedChange = true;
                } else if (!BeltezaPickUtil.isDragging()) {
                    savedChange = false;
                }
            }
            try {
                // Depth testing is off so the pin and its labels draw over other geometry. The
                // finally block turns it back on.
                gl.glDisable(GL2.GL_DEPTH_TEST);

                gl.glColor3ub((byte) colour.getRed(), (byte) colour.getGreen(),
                        (byte) colour.getBlue());
                
                // The node can be picked only when the position is editable.
                node.render(gl, eyePoint, pick && isPositionEditable());
                
                // Screen position where the coordinate labels are drawn.
                Vec4 p = LocationHelper.project(getLocationAsVec4());
                int x = (int)p.x;
                int y = (int)p.y;
                // Converts the location to the active coordinate system. When that system is not
                // ECEF, Z is replaced by the elevation taken from the system settings.
                double results[] = SystemCoordinates.convertValues(getLocationAsVec4());
                if (!SystemCoordinates.isECEF()) {
                    results[2] = SystemSettings.getElevation(getLocationAsVec4());
                }
                GLUtil.renderText(gl, "Z: "+df.format(results[2]), new Vec4(x, y, 0), colour.darker().darker(), colour, (float)getDiameter(), getClipSafe());
                // Each label sits 24 pixels times the render scale from the one before, so a scale
                // of 1.5 spaces them 36 pixels apart.
                y += 24f * RenderSettings.getRenderScale();
                GLUtil.renderText(gl, "Y: "+df.format(results[1]), new Vec4(x, y, 0), colour.darker().darker(), colour, (float)getDiameter(), getClipSafe());
                y += 24f * RenderSettings.getRenderScale();
                GLUtil.renderText(gl, "X: "+df.format(results[0]), new Vec4(x, y, 0), colour.darker().darker(), colour, (float)getDiameter(), getClipSafe());
            } finally {
                // Resets line width, point size, depth test, colour and point smoothing even if
                // drawing the text throws.
                gl.glLineWidth(1f);
                gl.glPointSize(1f);
                gl.glEnable(GL2.GL_DEPTH_TEST);
                gl.glColor3f(1.0f, 1.0f, 1.0f);
                gl.glDisable(GL2.GL_POINT_SMOOTH); // Turn antialiasing off
            }
        }
        postRender(gl);
    }

    @Override
    public DBNode toDBNode() {

        DBNode node = super.toDBNode();
        node.setTagID(getXMLTag());

        // The colour is stored as the packed integer from getRGB, written as a string.
        node.setProperty("Colour", "" + colour.getRGB());
        return node;
    }

    @Override
    public void fromDBNode(DBNode node) {

        super.fromDBNode(node);
        // A loaded pin skips placement: the mouse listeners are removed, the search mode is reset
        // and adding ends.
        RenderSettings.removeMouseListener(measureMouseAdapter);
        RenderSettings.removeMouseMotionListener(measureMotionAdapter);
        LocationHelper.resetSearchMode();
        // Expects a Colour property holding an integer string, as written by toDBNode.
        colour = new Color(new Integer(node.getProperty("Colour")));
        // Moves the node to the loaded location so the drawn pin matches it.
        this.node.setPosition(getLocationAsVec4());
        adding = false;
    }

    @Override
    public JPanel getEditor() {
        return super.getEditor();
    }

    public class MeasureBeanInfo extends BaseBeanInfo {

        public MeasureBeanInfo() {
            super(PinObject.class);

            populateBeanInfo(this);
            // Adds the colour to the sheet under the translated "advanced" category, with the
            // Belteza colour editor.
            ExtendedPropertyDescriptor colourProperty = addProperty("colour");
            colourProperty.setCategory(Language.getTranslatedText("Measuring", "advanced"));
            colourProperty.setPropertyEditorClass(BeltezaColourPropertyEditor.class);

        }
    }
}
