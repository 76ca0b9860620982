/*
 * Registers as a data object handler for polylines and drives their drawing. The shortcut, acting
 * only while the render component has focus, starts creation through createObject, and loadData
 * asks for a name and creates a PolylineObject that collects clicks. currentMeasureObject holds
 * the line being drawn. Escape before the first click discards that object, and Escape after
 * clicks ends the line and keeps it. Saved nodes whose tag contains the polyline tag are rebuilt
 * through fromDBNode. The length precision starts at 4, and at startup it is replaced by the
 * precision stored for the length measuring tool.
 */
package com.belteza.measuring.polyline;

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

public class PolylineTool extends DataObjectHandler
{

	/**
	 * Static and shared by the key post-processor, which reads the field at each event, so it sees
	 * the copy that syncShortcut puts here.
	 */
	private static Shortcut measureShortcut = new Shortcut("measure_polyline", Language.getTranslatedText("Measuring", "polyline"), new ShortcutKeyCode(KeyEvent.VK_L), false, false, false);
	/**
	 * The polyline being drawn, or null; cleared whenever adding ends.
	 */
	private PolylineObject currentMeasureObject = null;
	/**
	 * Decimal places for the length labels of new objects; the startup listener may overwrite it.
	 */
	private int measurementPrecision = 4;
	
	public PolylineTool(BundleContext context)
	{
		super(context);
		this.groupName = Language.getTranslatedText("Measuring", "measurement");
		this.name = Language.getTranslatedText("Measuring", "polyline");
		this.englishName = Language.getTranslatedText("Measuring", "polyline", Locale.ENGLISH);
		this.icon = new ImageIcon(PolylineTool.class.getClassLoader().getResource("icons/polyline.png"));
		context.registerService(DataObjectHandlerInterface.class.getName(), this, null);

		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(new KeyEventPostProcessor()
		{
			public boolean postProcessKeyEvent(KeyEvent e)
			{
				// Returning true consumes the shortcut event.
				if (measureShortcut.isEvent(e) && RenderSettings.getRenderingComponent().hasFocus())
				{
					createObject(null, null);
					return true;
				}
				else if (currentMeasureObject != null && e.getKeyCode() == KeyEvent.VK_ESCAPE)
				{
					// adding is false until the first click, so Escape before any point is placed
					// unloads the empty object, while Escape after clicks finishes the line and
					// keeps it.
					if (!currentMeasureObject.isAdding())
					{
						cancelAddingDataObject();
					}
					else
					{
						currentMeasureObject.endLine(); //end adding
						LocationHelper.resetSearchMode();
						currentMeasureObject = null;
					}
					
					// Escape is not consumed, so later handlers still receive it.
					return false;
	            }
				
				return false;
			}
		});
		measureShortcut = KeyboardShortcutManager.getInstance().syncShortcut(measureShortcut);
		Api.addStartupListener(new PropertyChangeListener()
		{
			
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// Reads the precision stored under MeasureTool, so both tools share one setting; a
				// missing value keeps the current precision.
				String result = SystemSettings.getAttribute(MeasureTool.class, "precision");
				
				if (result != null)
				{
					measurementPrecision = new Integer(result);
				}
				
				// The listener removes itself, so it runs only once.
				Api.removeStartupListener(this);
			}
		});
	}
	
	public boolean isWorldWindOnly()
	{
		return false;
	}

	public boolean allowStandAlone()
	{
		return true;
	}
	
	/**
	 * Ends adding and unloads the object being drawn; does nothing when no object is being drawn.
	 */
	public void cancelAddingDataObject()
	{
		if (currentMeasureObject != null)
		{
			currentMeasureObject.endLine();
			unload(currentMeasureObject);
			LocationHelper.resetSearchMode();
			currentMeasureObject = null;
		}
	}

	protected void loadData(File[] files, Vec4 selectedPosition)
	{
		String name = (String) JOptionPane.showInputDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("Api", "name") + ":\n", Language.getTranslatedText("Api", "create") + " " + this.name, JOptionPane.PLAIN_MESSAGE, Api.resizeIcon(this.icon, 32), null, this.name);
		// A null result means the dialog was cancelled and nothing is created; an empty entry
		// falls back to the tool name.
		if (name == null || name.isEmpty())
		{
			if (name == null) //cancelled
			{
				return;
			}
			
			name = this.name; //no name input, use default
		}
		
		InputSelector.removeInputMode(null);
        PolylineObject newObject = new PolylineObject(context, name, measurementPrecision);
        newObject.setEnabled(true);
		// The object is registered as a DataObject service, and the registration is stored in
		// objects under the object as key.
		objects.put(newObject, context.registerService(DataObject.class.getName(), newObject, null));
		newObject.enableHistoryTracking(true);
		// Remembered so that Escape can finish or cancel it.
		currentMeasureObject = newObject;
	}
	
	public DataObject createObjectDBNode(DBNode node)
	{
		// Uses contains, not equals, so any tag that includes the polyline tag matches.
		if (node.getTagID().contains(PolylineObject.getXMLTag()))
		{
			// fromDBNode then replaces the points, colour and width and removes the click listener
			// that the constructor registered.
			PolylineObject object = new PolylineObject(context, name, measurementPrecision);
			object.fromDBNode(node);
			objects.put(object, context.registerService(DataObject.class.getName(), object, null));
			object.enableHistoryTracking(true);
			return object;
		}
		else
		{
			// A node that is not a polyline also ends the object being drawn, keeping its points.
			if (currentMeasureObject != null)
			{
				currentMeasureObject.endLine();
				LocationHelper.resetSearchMode();
			}
			currentMeasureObject = null;
			return null;
		}
	}
	
	@Override
	public void unload(DataObject object)
	{
		// Only polylines reach the base unload; any other object is ignored.
		if (supports(object))
		{
			super.unload(object);
		}
	}

	public boolean supports(DataObject object)
	{
		
		return object instanceof PolylineObject;
	}

}
