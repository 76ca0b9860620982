/*
 * Creates PinObjects in the same way the distance tool creates measurements. It registers itself
 * as an OSGi handler service and a key post-processor. The VK_H shortcut starts a pin and Escape
 * cancels one still being placed. loadData asks for a name, registers the new pin as a DataObject
 * service and remembers it as the pin in progress. New and loaded pins take their decimal places
 * from MeasureTool.MEASUREMENT_PRECISION, so the precision setting covers pins too.
 */
package com.belteza.measuring.pin;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandler;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.input.keyboard.KeyboardShortcutManager;
import com.belteza.api.input.keyboard.Shortcut;
import com.belteza.api.input.keyboard.ShortcutKeyCode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.InputSelector;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.measuring.length.MeasureTool;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.osgi.framework.BundleContext;

public class PinTool  extends DataObjectHandler {

    /** THE GLOBAL MEASUREMENT SHORTCUT. **/
    private static Shortcut measureShortcut = new Shortcut("measure_pin", Language.getTranslatedText("Measuring", "pin"), new ShortcutKeyCode(KeyEvent.VK_H), false, false, false);

    /**
     * The pin still in adding mode, or null; only this pin can be cancelled.
     */
    private PinObject currentMeasureObject = null;

    public PinTool(BundleContext context) {
        super(context);
        groupName = Language.getTranslatedText("Measuring", "measurement");
        name = Language.getTranslatedText("Measuring", "pin");
        englishName = Language.getTranslatedText("Measuring", "pin", Locale.ENGLISH);
        icon = new ImageIcon(PinTool.class.getClassLoader().getResource("icons/pinmeasure.png"));
        context.registerService(DataObjectHandlerInterface.class.getName(), this, null);

        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(new KeyEventPostProcessor() {

            @Override
            public boolean postProcessKeyEvent(KeyEvent e) {
                // The shortcut works only while the rendering component has focus, and returning
                // true ends post-processing of the key event.
                if (measureShortcut.isEvent(e) && RenderSettings.getRenderingComponent().hasFocus()) {
                    createObject(null, null);
                    return true;
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // Returns false so the Escape key also reaches other post-processors, such as
                    // the distance tool's.
                    cancelAddingDataObject();
                    return false;
                }
                return false;
            }
        });

        // Replaces the static shortcut with the instance held by the shortcut manager.
        measureShortcut = KeyboardShortcutManager.getInstance().syncShortcut(measureShortcut);
    }

    public boolean isWorldWindOnly() {
        return false;
    }

    public void cancelAddingDataObject() {
        // Only a pin still being placed is removed; pins that are already placed stay loaded.
        if (currentMeasureObject != null && currentMeasureObject.isAdding()) {
            unload(currentMeasureObject);
            LocationHelper.resetSearchMode();
            currentMeasureObject = null;
        }
    }

    @Override
    public boolean allowStandAlone() {
        return true;
    }

    @Override
    protected void loadData(File[] files, Vec4 selectedPosition) {
        String name = (String) JOptionPane.showInputDialog(LayoutHelper.getMainFrame(),
                Language.getTranslatedText("Api", "name") + ":\n", Language.getTranslatedText("Api", "create") + " " + this.name, JOptionPane.PLAIN_MESSAGE, Api.resizeIcon(icon, 32),
                null, this.name);
        // Cancel (null) aborts, and an empty name falls back to the handler's name.
        if (name == null || name.isEmpty()) {
            if (name == null) {
                return;
            }
            name = this.name;
        }
        InputSelector.removeInputMode(null);
        // Uses the shared precision, so a new pin matches the current measurement setting.
        PinObject newObject = new PinObject(context, name, MeasureTool.MEASUREMENT_PRECISION);
        newObject.setEnabled(true);
        // The pin is registered as a DataObject service, with the registration kept in the objects
        // map, before history tracking starts.
        objects.put(newObject, context.registerService(DataObject.class.getName(), newObject, null));
        newObject.enableHistoryTracking(true);
        currentMeasureObject = newObject;
    }

    @Override
    public DataObject createObjectDBNode(DBNode node) {
        // Accepts any node whose tag contains "Pin"; fromDBNode then fills in the loaded state.
        if (node.getTagID().contains(PinObject.getXMLTag())) {
            DataObject object = new PinObject(context, name, MeasureTool.MEASUREMENT_PRECISION);
            object.fromDBNode(node);
            objects.put(object, context.registerService(DataObject.class.getName(), object, null));
            object.enableHistoryTracking(true);
            return object;
        }
        // A node that does not match clears the pin in progress and returns null.
        currentMeasureObject = null;
        return null;
    }

    @Override
    public void unload(DataObject object) {
        // Only PinObjects are passed on to the superclass unload.
        if (supports(object))
            super.unload(object);
    }

    @Override
    public boolean supports(DataObject object) {
        return object instanceof PinObject;
    }
}
