/*
 * Lets the user create distance measurements (MeasureObject) and sets up the tools shared with the
 * other measuring objects. The constructor registers this handler as an OSGi
 * DataObjectHandlerInterface service and as a VR controller callback, and adds the measurement
 * render layer. It also installs a key post-processor for the shortcut and Escape, a precision
 * setting, and a startup listener that restores the saved precision. New measurements come from
 * loadData, which asks for a name, or from VR button presses. currentMeasureObject tracks the one
 * still being placed, so Escape or the VR cancel can unload it. The static MEASUREMENT_PRECISION
 * is shared with the pin tool, and changing it pushes the new value to every registered measuring
 * object.
 */
package com.belteza.measuring.length;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandler;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.input.keyboard.KeyboardShortcutManager;
import com.belteza.api.input.keyboard.Shortcut;
import com.belteza.api.input.keyboard.ShortcutKeyCode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.rendering.openVR.OpenVRRenderer;
import com.belteza.api.rendering.openVR.VRControllerCallback;
import com.belteza.api.ui.InputSelector;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.measuring.Activator;
import com.belteza.measuring.MeasurementRenderLayer;
import com.belteza.measuring.Segmentable;
import com.belteza.measuring.pin.PinObject;
import com.belteza.measuring.plumbline.PlumbLineObject;
import com.belteza.measuring.polyline.PolylineObject;
import com.belteza.measuring.width.WidthObject;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class MeasureTool  extends DataObjectHandler implements VRControllerCallback {

    private BeltezaRenderLayer measurementLayer;
    /** THE GLOBAL MEASUREMENT SHORTCUT. **/
    private static Shortcut measureShortcut = new Shortcut("measure_distance", Language.getTranslatedText("Measuring", "distance"), new ShortcutKeyCode(KeyEvent.VK_M), false, false, false);
    /**
     * The measurement still in adding mode, or null; cancelAddingDataObject and the VR callback
     * act only on this object.
     */
    private MeasureObject currentMeasureObject = null;
    /**
     * Both menu items are built once, and getContextualItems returns these same instances each
     * time.
     */
    private final JMenuItem angleItem = new JMenuItem(Language.getTranslatedText("Measuring", "angle"));
    private final JMenuItem polyItem = new JMenuItem(Language.getTranslatedText("Measuring", "polyline"));
    /**
     * Two decimal places at most for the angle dialog, so 37.456 degrees shows as "37.46".
     */
    private final DecimalFormat af = new DecimalFormat("#.##");
    /**
     * Decimal places for all measuring objects, starting at 4. The precision dialog uses it as an
     * index into its five choices, so it has to stay between 0 and 4.
     */
    public static int MEASUREMENT_PRECISION = 4;

    public MeasureTool(final BundleContext context) {
        super(context);
        OpenVRRenderer.addVRControllerCallback(this);

        groupName = Language.getTranslatedText("Measuring", "measurement");
        groupIcon = new ImageIcon(MeasureTool.class.getClassLoader().getResource("icons/measure.png"));
        englishName = Language.getTranslatedText("Measuring", "distance", Locale.ENGLISH);
        name = Language.getTranslatedText("Measuring", "distance");
        icon = new ImageIcon(MeasureTool.class.getClassLoader().getResource("icons/measure.png"));
        measurementLayer = new MeasurementRenderLayer(context);
        RenderSettings.addRenderLayer(measurementLayer);
        angleItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // getContextualItems offers angleItem only when the selection is exactly two
                // MeasureObjects, which is what these two casts rely on.
                MeasureObject m1 =  (MeasureObject) selectedObjects.get(0);
                MeasureObject m2 =  (MeasureObject) selectedObjects.get(1);
                // The angle is taken between the two measurements' vectors as returned by asVec4.
                Angle angle = m1.asVec4().angleBetween3(m2.asVec4());
                JOptionPane.showMessageDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("Measuring", "angle")+ ": "+af.format(angle.degrees)+"°");
            }
        });
        polyItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Asks for the number of components and offers "10" as the default.
                String result = JOptionPane.showInputDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("Measuring", "components")+":", "10");
                // Cancelling the dialog returns null and no polyline is generated.
                if (result != null) {
                    Double count;
                    // Input that does not parse, including an empty string, falls back to 10. For
                    // example, "abc" gives 10.0 and "7.5" gives 7.5.
                    try {
                        count = Double.parseDouble(result);
                    } catch(Exception ex) {
                        count = 10d;
                    }
                    Activator.generatePolyLine(context, selectedObjects, count);
                }
            }
        });
        // Publishes this handler so it can be found through the OSGi DataObjectHandlerInterface
        // service.
        context.registerService(DataObjectHandlerInterface.class.getName(), this, null);

        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(new KeyEventPostProcessor() {

            @Override
            public boolean postProcessKeyEvent(KeyEvent e) {
                // The shortcut creates a measurement only while the rendering component has focus.
                // Returning true tells AWT that post-processing of this event is finished.
                if (measureShortcut.isEvent(e) && RenderSettings.getRenderingComponent().hasFocus()) {
                    createObject(null, null);
                    return true;
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    cancelAddingDataObject();
                    return false;
                }
                return false;
            }
        });

        // Replaces the static shortcut with the instance kept by the shortcut manager.
        measureShortcut = KeyboardShortcutManager.getInstance().syncShortcut(measureShortcut);
        SystemSettings.addAttributeActionListener(Language.getTranslatedText("Measuring", "measurement_precision"), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The choices match the allowed precision range of 0 to 4 decimal places.
                String[] choices = new String[5];
                choices[0] = "0";
                choices[1] = "1";
                choices[2] = "2";
                choices[3] = "3";
                choices[4] = "4";
                // The current precision picks the preselected choice.
                final Object result = JOptionPane.showInputDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("Measuring", "select_decimal_places"), Language.getTranslatedText("Measuring", "measurement_precision"), JOptionPane.INFORMATION_MESSAGE, Api.resizeIcon(getIcon(), 32), choices, choices[MEASUREMENT_PRECISION]);
                if (result != null) {
                    // The returned choice is one of the strings above, so it parses as an integer.
                    MEASUREMENT_PRECISION = new Integer((String)result);
                    // Saved as a string under this class and the "precision" key, which the
                    // startup listener reads back.
                    SystemSettings.setAttribute(MeasureTool.class, "precision", MEASUREMENT_PRECISION+"");
                    // Collects every registered DataObject service and updates only the five
                    // measuring types. Objects of any other type are left unchanged.
                    for(DataObject object : getAllDataObjects()) {
                        if (object instanceof MeasureObject) {
                            ((MeasureObject)object).setPrecision(MEASUREMENT_PRECISION);
                        } else if (object instanceof PlumbLineObject) {
                            ((PlumbLineObject)object).setPrecision(MEASUREMENT_PRECISION);
                        } else if (object instanceof PolylineObject) {
                            ((PolylineObject)object).setPrecision(MEASUREMENT_PRECISION);
                        } else if (object instanceof WidthObject) {
                            ((WidthObject)object).setPrecision(MEASUREMENT_PRECISION);
                        } else if (object instanceof PinObject) {
                            ((PinObject) object).setPrecision(MEASUREMENT_PRECISION);
                        }
                    }
                    // Redraws so the labels show the new number of decimal places at once.
                    LayoutHelper.forceRedraw();
                }
            }
        });
        Api.addStartupListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Reads the precision saved by the settings action. When nothing is saved, the
                // default stays in place.
                String result = SystemSettings.getAttribute(MeasureTool.class, "precision");
                if (result != null) {
                    MEASUREMENT_PRECISION = new Integer(result);
                }
                // Removes itself after the first startup event, so the saved value is applied only
                // once.
                Api.removeStartupListener(this);
            }
        });
    }

    /**
     * Returns every DataObject currently registered in the OSGi registry, or an empty list when
     * there are none.
     */
    private List<DataObject> getAllDataObjects() {
        List<DataObject> tempObjects = new ArrayList<>();
        try {
            ServiceReference[] sobjects = context.getAllServiceReferences(DataObject.class.getName(), null);
            if(sobjects != null){
                for(ServiceReference reference : sobjects) {
                    // Each service is fetched and then released at once; the object reference
                    // stays in the list.
                    tempObjects.add((DataObject) context.getService(reference));
                    context.ungetService(reference);
                }
            }
        } catch (Exception e) {
            // On a registry error the stack trace is printed and whatever was collected so far is
            // returned.
            e.printStackTrace();
        }
        return tempObjects;
    }

    public boolean isWorldWindOnly() {
        return false;
    }

    @Override
    public boolean allowStandAlone() {
        return true;
    }

    /**
     * Only an unfinished measurement is removed; one that has already been placed stays loaded.
     */
    public void cancelAddingDataObject() {
        if (currentMeasureObject != null && currentMeasureObject.isAdding()) {
            unload(currentMeasureObject);
            LocationHelper.resetSearchMode();
            currentMeasureObject = null;
        }
    }

    @Override
    protected void loadData(File[] files, Vec4 selectedPosition) {
        // Asks for a name, with the handler's name as the default.
        String name = (String) JOptionPane.showInputDialog(LayoutHelper.getMainFrame(),
                Language.getTranslatedText("Api", "name") + ":\n", Language.getTranslatedText("Api", "create") + " " + this.name, JOptionPane.PLAIN_MESSAGE, Api.resizeIcon(icon, 32),
                null, this.name);
        // Cancel (null) aborts creation, while OK with an empty field falls back to the handler's
        // name.
        if (name == null || name.isEmpty()) {
            if (name == null) {
                return;
            }
            name = this.name;
        }
        InputSelector.removeInputMode(null);
        MeasureObject newObject = new MeasureObject(context, name, MEASUREMENT_PRECISION);
        newObject.setEnabled(true);
        // The object is registered as a DataObject service, and the registration is stored in the
        // objects map against the object.
        objects.put(newObject, context.registerService(DataObject.class.getName(), newObject, null));
        // History tracking is switched on only after the object is registered.
        newObject.enableHistoryTracking(true);
        // Remembered as the object being placed, so Escape or the VR cancel can remove it.
        currentMeasureObject = newObject;
    }

    @Override
    public DataObject createObjectDBNode(DBNode node) {
        // Any tag that contains MeasureObject's XML tag is accepted.
        if (node.getTagID().contains(MeasureObject.getXMLTag())) {
            DataObject object = new MeasureObject(context, name, MEASUREMENT_PRECISION);
            object.fromDBNode(node);
            objects.put(object, context.registerService(DataObject.class.getName(), object, null));
            object.enableHistoryTracking(true);
            return object;
        }
        // A node this handler does not recognise clears the current measurement and yields null.
        currentMeasureObject = null;
        return null;
    }

    @Override
    public void unload(DataObject object) {
        // Only MeasureObjects are passed on to the superclass unload.
        if (supports(object))
            super.unload(object);
    }

    @Override
    public boolean supports(DataObject object) {
        return object instanceof MeasureObject;
    }

    @Override
    public JMenuItem[] getContextualItems(ArrayList<DataObject> objects) {
        // match requires every object to be a MeasureObject, and poly requires every one to be
        // Segmentable. The loop stops once both flags are false. An empty list leaves both flags
        // true and gets only polyItem.
        boolean match = true;
        boolean poly = true;
        for(DataObject object : objects) {
            if (!(object instanceof Segmentable)) {
                poly = false;
            }
            if (!(object instanceof MeasureObject)) {
                match = false;
                if (!poly) break;
            }
        }
        // The angle needs exactly two measurements. For example, three Segmentable MeasureObjects
        // get only polyItem, and any non-Segmentable object leads to the superclass items.
        if (match && objects.size() == 2) {
            return new  JMenuItem[]{angleItem, polyItem};
        } else if (poly){
            return new JMenuItem[]{polyItem};
        }
        return super.getContextualItems(objects);
    }

    /**
     * The last button mask seen, used to react only when the mask changes and not on repeated
     * callbacks for a held button.
     */
    private long previousButton = 0;
    /**
     * Time of the last accepted press, used to ignore presses less than a second apart.
     */
    private long lastVRTime = 0L;

    @Override
    public void buttonPressed(long button, int role) {
        // role 2: the controller that moves the measurement and cancels adding
        if (role == 2) {
            // This runs on every callback for role 2, so the measurement keeps following that
            // controller.
            if (currentMeasureObject != null) {
                currentMeasureObject.vrMove();
            }
        }
        if (button != previousButton) {
            previousButton = button;
            // Only masks with the 4L bit set go on to create, advance or cancel.
            if ((button & 4L) != 0) {
                // Debounce: a second press 600 ms after the last accepted one is ignored, while
                // one 1200 ms after it is accepted.
                if (System.currentTimeMillis() - lastVRTime > 1000) {
                    lastVRTime = System.currentTimeMillis();
                    if (role == 2) {
                        cancelAddingDataObject();
                    } else {
                        // With no measurement in progress, a new one is created, moved to the
                        // controller and clicked once, then registered as a service.
                        if (currentMeasureObject == null || !currentMeasureObject.isAdding()) {
                            final MeasureObject mo = new MeasureObject(context, name, MEASUREMENT_PRECISION);
                            this.currentMeasureObject = mo;
                            mo.vrMove();
                            mo.vrClick();
                            objects.put(mo, context.registerService(DataObject.class.getName(), mo, null));

                        } else {
                            // Otherwise the click goes to the measurement in progress. Once it
                            // leaves adding mode it is released, so the next press starts a new
                            // one.
                            currentMeasureObject.vrClick();
                            if (!currentMeasureObject.isAdding()) {
                                currentMeasureObject = null;
                            }
                        }
                    }
                }
            }
        }
    }
}
