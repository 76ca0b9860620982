/*
 * Creates and tracks WidthObject measurements. loadData asks for a name and starts a new object,
 * which then takes its points from clicks, while createObjectDBNode rebuilds saved ones.
 * currentMeasureObject remembers the last object started, so Escape can unload it while its points
 * are still being placed. The constructor also registers the tool as a service, loads the shared
 * precision at startup and wires up the polyline menu item.
 */
package com.belteza.measuring.width;

import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandler;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.ui.InputSelector;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.measuring.Activator;
import com.belteza.measuring.Segmentable;
import com.belteza.measuring.length.MeasureTool;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.osgi.framework.BundleContext;

public class WidthTool extends DataObjectHandler {

	/**
	 * The last object started by loadData; cleared on cancel or when createObjectDBNode meets a
	 * tag it does not match.
	 */
	private WidthObject currentMeasureObject = null;

	/**
	 * The number of decimals passed to new objects; replaced at startup by the precision saved for
	 * MeasureTool.
	 */
	private int measurementPrecision = 4;

	private final JMenuItem polyItem = new JMenuItem(Language.getTranslatedText("Measuring", "polyline"));
	
	public WidthTool(final BundleContext context) {
		super(context);
		groupName = Language.getTranslatedText("Measuring", "measurement");
		name = Language.getTranslatedText("Measuring", "width");
		englishName = Language.getTranslatedText("Measuring", "width", Locale.ENGLISH);
		icon = new ImageIcon(WidthTool.class.getClassLoader().getResource("icons/width.png"));

		context.registerService(DataObjectHandlerInterface.class.getName(), this, null);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(
				new KeyEventPostProcessor() {
					@Override
					public boolean postProcessKeyEvent(KeyEvent e) {
						// Returns false either way, so the key event is not marked as handled.
						if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
							cancelAddingDataObject();
							return false;
						}
						return false;
					}
				});

		Api.addStartupListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Reads the precision saved for MeasureTool, so both tools share it; the listener
				// removes itself after the first startup event.
				String result = SystemSettings.getAttribute(MeasureTool.class, "precision");
				if (result != null) {
					measurementPrecision = new Integer(result);
				}
				Api.removeStartupListener(this);
			}
		});
		polyItem.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				String result = JOptionPane.showInputDialog(LayoutHelper.getMainFrame(),
						Language.getTranslatedText("Measuring", "components") + ":", "50");
				if (result != null) {
					// A cancelled dialog does nothing; text that is not a number falls back to 10
					// components, not the 50 shown as the default.
					double count = 10.0d;
					try {
						count = Double.parseDouble(result) ;
					} catch (Exception e2) {
						// unparsable input keeps the default count
					}
					Activator.generatePolyLine(context, selectedObjects, count);
				}
				
				
			}
		});
	}
		
	@Override
	public JMenuItem[] getContextualItems(ArrayList<DataObject> objects) {
		boolean poly = true;
		// Every selected object must be Segmentable to get the polyline item; an empty list also
		// qualifies.
		for (DataObject object: objects) {
			if (!(object instanceof Segmentable)) {
				poly = false;
				break;
			}
		}
		if (poly) {
			return new JMenuItem[] {polyItem};
		}
		
		return super.getContextualItems(objects);
	}

	public boolean allowStandAlone() {
		return true;
	}

	public boolean isWorldWindOnly() {
		return false;
	}

	public void cancelAddingDataObject() {
		// Only an object still being placed is unloaded, so finished ones survive Escape.
		if (currentMeasureObject != null && currentMeasureObject.isAdding()) {
			unload(currentMeasureObject);
			LocationHelper.resetSearchMode();
			currentMeasureObject = null;
		}
	}

	protected void loadData(File[] files, Vec4 selectedPosition) {

		String name = (String) JOptionPane.showInputDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText(
				"Api", "name")
				+ ":\n", Language.getTranslatedText("Api", "create") + " " + this.name, JOptionPane.PLAIN_MESSAGE,
				Api.resizeIcon(icon, 32), null, this.name);

		// Cancelling the dialog aborts; an empty name falls back to the tool's name.
		if (name == null || name.isEmpty()) {
			if (name == null)
				return;
			name = this.name;
		}

		InputSelector.removeInputMode(null);
		WidthObject measureObject = new WidthObject(context, name, measurementPrecision);
		measureObject.setEnabled(true);

		// Registered as a service and kept in objects so that unload can find it later.
		objects.put(measureObject, context.registerService(DataObject.class.getName(), measureObject, null));
		measureObject.enableHistoryTracking(true);
		currentMeasureObject = measureObject;
	}

	public DataObject createObjectDBNode(DBNode node) {
		// Matches any tag containing the width tag; fromDBNode then removes the click setup the
		// constructor installed.
		if (node.getTagID().contains(WidthObject.getXMLTag())) {
			WidthObject object = new WidthObject(context, name, measurementPrecision);
			object.fromDBNode(node);
			objects.put(object, context.registerService(DataObject.class.getName(), object, null));
			object.enableHistoryTracking(true);
			return object;
		}

		currentMeasureObject = null;
		return null;
	}

	@Override
	public void unload(DataObject object) {
		if (supports(object)) {
			// Other object types are ignored.
			super.unload(object);
		}
	}

	public boolean supports(DataObject object) {
		return (object instanceof WidthObject);
	}
}
