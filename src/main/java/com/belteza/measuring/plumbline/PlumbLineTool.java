/*
 * Registers a handler service that creates plumb lines. Pressing the shortcut while the render
 * view has focus starts creation, Escape discards a line still being placed, and DB nodes tagged
 * as plumb lines are rebuilt. The handler remembers the most recently started object so
 * cancellation can unload it. After startup it takes the decimal precision for new objects from
 * the length tool's saved settings.
 */
package com.belteza.measuring.plumbline;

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
import com.belteza.api.ui.InputSelector;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.measuring.length.MeasureTool;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.osgi.framework.BundleContext;

public class PlumbLineTool extends DataObjectHandler {
	/**
	 * Replaced after construction by the manager's synced copy; the key processor reads this
	 * static field at event time, so it uses the synced binding.
	 */
	private static Shortcut measureShortcut = new Shortcut("measure_plumbline",
			Language.getTranslatedText("Measuring", "plumbline"),
			new ShortcutKeyCode(KeyEvent.VK_P), false, false, false);
	private PlumbLineObject currentMeasureObject = null;
	/**
	 * Stays at four decimals unless the startup listener finds a saved value.
	 */
	private int measurementPrecision = 4;

	public PlumbLineTool(BundleContext context) {
		super(context);
		groupName = Language.getTranslatedText("Measuring", "measurement");
		name = Language.getTranslatedText("Measuring", "plumbline");
		englishName = Language.getTranslatedText("Measuring", "plumbline", Locale.ENGLISH);
		icon = new ImageIcon(PlumbLineTool.class.getClassLoader()
				.getResource("icons/plumb.png"));

		context.registerService(DataObjectHandlerInterface.class.getName(),
				this, null);
		// Sees every key event in the application; returning true marks the shortcut as handled,
		// while Escape returns false so other handling still runs.
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.addKeyEventPostProcessor(new KeyEventPostProcessor() {
					public boolean postProcessKeyEvent(KeyEvent e) {
						if (measureShortcut.isEvent(e)
								&& RenderSettings.getRenderingComponent()
										.hasFocus()) {
							createObject(null, null);
							return true;
						}
						if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
							// override escape key press to remove any
							// incomplete object creation
							cancelAddingDataObject();
							return false;
						}
						return false;
					}
				});
		measureShortcut = KeyboardShortcutManager.getInstance().syncShortcut(
				measureShortcut);

		// Runs once: it reads the precision after startup and then unregisters itself. A
		// non-integer saved value makes the Integer parse throw.
		Api.addStartupListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				String result = SystemSettings.getAttribute(MeasureTool.class, "precision");
				if (result != null) {
					measurementPrecision = new Integer(result);
				}
				Api.removeStartupListener(this);
			}
		});
	}

	public boolean allowStandAlone() {
		return true;
	}

	public boolean isWorldWindOnly() {
		return false;
	}

	/**
	 * Unloads only an object still being placed; a finished object stays, and so does the
	 * reference to it.
	 */
	public void cancelAddingDataObject() {
		if (currentMeasureObject != null) {
			if (currentMeasureObject.isAdding()) {
				unload(currentMeasureObject);
				LocationHelper.resetSearchMode();
				currentMeasureObject = null;
			}
		}
	}

	protected void loadData(File[] files, Vec4 selectedPosition) {
		String name = (String) JOptionPane.showInputDialog(
				LayoutHelper.getMainFrame(), Language.getTranslatedText("Api",
						"name")
						+ ":\n",
				Language.getTranslatedText("Api", "create") + " " + this.name,
				JOptionPane.PLAIN_MESSAGE, Api.resizeIcon(icon, 32), null, this.name);

		// Cancelling the dialog returns null and aborts creation; an empty name falls back to the
		// tool name.
		if (name == null || name.isEmpty()) {
			if (name == null) {
				return;
			}
			name = this.name;
		}

		InputSelector.removeInputMode(null);
		// The object's constructor starts mouse placement; tracking it as current lets Escape
		// cancel it.
		PlumbLineObject newObject = new PlumbLineObject(context, name, measurementPrecision);
		newObject.setEnabled(true);
		objects.put(
				newObject,
				context.registerService(DataObject.class.getName(), newObject, null));
		currentMeasureObject = newObject;
	}

	public DataObject createObjectDBNode(DBNode node) {
		// The tag is matched with contains, so any tag that includes the plumb-line tag is
		// accepted. History tracking is switched on only after the node's values have been
		// applied.
		if (node.getTagID().contains(PlumbLineObject.getXMLTag())) {
			DataObject object = new PlumbLineObject(context, name, measurementPrecision);
			object.fromDBNode(node);
			objects.put(
					object,
					context.registerService(DataObject.class.getName(), object,
							null));
			object.enableHistoryTracking(true);
			return object;
		}
		// A non-matching node clears the current-object reference and yields null.
		currentMeasureObject = null;
		return null;
	}

	/**
	 * Ignores objects of other types.
	 */
	public void unload(DataObject object) {
		if (supports(object)) {
			super.unload(object);
		}
	}

	public boolean supports(DataObject object) {
		return (object instanceof PlumbLineObject);
	}
}
