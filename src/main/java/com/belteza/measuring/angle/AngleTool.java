/*
 * Creates and manages angle measurements: it registers itself as an OSGi data object handler,
 * starts a new AngleObject from a keyboard shortcut and cancels an unfinished one on Escape. The
 * decimal precision shown by every angle is chosen in a settings dialog, saved as a system
 * attribute and read back once at startup. loadData asks for a name and creates an object that
 * enters mouse placement at once, while createObjectDBNode rebuilds saved angles from DBNodes.
 * currentMeasureObject tracks the angle being placed so Escape can remove it.
 */
package com.belteza.measuring.angle;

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

import gov.nasa.worldwind.geom.Vec4;

import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.osgi.framework.BundleContext;

public class AngleTool extends DataObjectHandler
{
  //-----------------------------------------------------------------------------------------
  private static Shortcut measureShortcut = new Shortcut("measure_angle", Language.getTranslatedText("Measuring", "angle"), new ShortcutKeyCode(KeyEvent.VK_K), false, false, false); // NOI18N
  //-----------------------------------------------------------------------------------------
  private AngleObject currentMeasureObject = null;
  /**
   * Number of decimal places passed to new angles; the dialog offers 0 to 4, and the default of 2
   * selects "2" there.
   */
  private int measurementPrecision = 2;

  //-----------------------------------------------------------------------------------------
  public AngleTool(BundleContext context)
  {
    super(context);

    this.groupName = Language.getTranslatedText("Measuring", "measurement");
    this.englishName = Language.getTranslatedText("Measuring", "angle", Locale.ENGLISH); // NOI18N
    this.name = Language.getTranslatedText("Measuring", "angle"); // NOI18N
    this.icon = new ImageIcon(AngleTool.class.getClassLoader().getResource("icons/angle.png"));

    context.registerService(DataObjectHandlerInterface.class.getName(), this, null);

    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(new KeyEventPostProcessor()
    {
      @Override
      public boolean postProcessKeyEvent(KeyEvent e)
      {
        // The shortcut starts a new angle only when the rendering component has focus; returning
        // true marks the key event as handled.
        if (measureShortcut.isEvent(e) && RenderSettings.getRenderingComponent().hasFocus())
        {
          createObject(null, null);
          return true;
        }
        else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
          // Escape cancels only an angle still being placed, and returning false leaves the event
          // to other processors.
          cancelAddingDataObject();
          return false;
        }
        return false;
      }
    });

    // The post-processor reads this static field at each key event, so it uses the synced shortcut
    // assigned here.
    measureShortcut = KeyboardShortcutManager.getInstance().syncShortcut(measureShortcut);

    SystemSettings.addAttributeActionListener(Language.getTranslatedText("Measuring", "angle_precision"), new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        String[] choices =
        {
          "0", "1", "2", "3", "4"
        };

        // The current precision is the index of the preselected choice, so "2" is highlighted when
        // the precision is 2.
        Object result = JOptionPane.showInputDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("Measuring", "select_decimal_places"),
                Language.getTranslatedText("Measuring", "angle_precision"), JOptionPane.INFORMATION_MESSAGE, Api.resizeIcon(getIcon(), 32), choices, choices[measurementPrecision]);
        if (result != null)
        {
          // The choice is stored as a system attribute and applied to every loaded object, so
          // existing labels change with the next redraw.
          measurementPrecision = new Integer((String) result);
          SystemSettings.setAttribute(AngleTool.class, "precision", measurementPrecision + "");
          // now we have to set all existing angle objects to this..
          for (DataObject object : getAllLoadedObjects())
          {
            ((AngleObject) object).setPrecision(measurementPrecision);
          }
          LayoutHelper.forceRedraw();
        }
      }
    });

    // Reads the saved precision once at startup, then removes itself so it runs only once.
    Api.addStartupListener(new PropertyChangeListener()
    {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
        String result = SystemSettings.getAttribute(AngleTool.class, "precision");
        if (result != null)
          measurementPrecision = new Integer(result);
        Api.removeStartupListener(this);
      }
    });
  }

  //-----------------------------------------------------------------------------------------
  public boolean isWorldWindOnly()
  {
    return false;
  }

  //-----------------------------------------------------------------------------------------
  public boolean allowStandAlone()
  {
    return true;
  }

  //-----------------------------------------------------------------------------------------
  public void cancelAddingDataObject()
  {
    // Only an object still in placement is removed; a finished angle stays when Escape is pressed.
    if ((currentMeasureObject != null) && currentMeasureObject.isAdding())
    {
      unload(currentMeasureObject);
      LocationHelper.resetSearchMode();
      currentMeasureObject = null;
    }
  }

//------------------------------------------------------------------------------------------------
  protected void loadData(File[] files, Vec4 selectedPosition)
  {
    // Cancelling the dialog returns null and aborts creation; an empty name falls back to the
    // tool's own name.
    String name = (String) JOptionPane.showInputDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("Api", "name") + ":\n", Language.getTranslatedText("Api", "create") + " " + this.name, JOptionPane.PLAIN_MESSAGE, Api.resizeIcon(icon, 32), null, this.name);
    if ((name == null) || (name.isEmpty()))
      if (name == null)
        return;
      else
        name = this.name;

    InputSelector.removeInputMode(null);

    // The new object starts mouse placement in its constructor; it is then registered as a
    // service, with the registration kept in objects, and only then is history tracking turned on.
    AngleObject newObject = new AngleObject(context, name, measurementPrecision);
    newObject.setEnabled(true);
    objects.put(newObject, context.registerService(DataObject.class.getName(), newObject, null));
    newObject.enableHistoryTracking(true);
    // Remembered so Escape can cancel it while its vertices are still being placed.
    currentMeasureObject = newObject;
  }

//------------------------------------------------------------------------------------------------  
  public DataObject createObjectDBNode(DBNode node)
  {
    // Any tag containing "Angle" is accepted; fromDBNode then sets the positions, switches off the
    // placement the constructor started and marks the object as placed.
    if (node.getTagID().contains(AngleObject.getXMLTag()))
    {
      AngleObject object = new AngleObject(context, name, measurementPrecision);
      object.fromDBNode(node);
      objects.put(object, context.registerService(DataObject.class.getName(), object, null));
      object.enableHistoryTracking(true);
      return object;
    }
    // Nodes that are not angles return null, and the in-progress reference is cleared.
    currentMeasureObject = null;
    return null;
  }

//-----------------------------------------------------------------------------------------
  @Override
  public void unload(DataObject object)
  {
    // Objects of other types are passed over, so this handler unloads only AngleObjects.
    if (supports(object))
      super.unload(object);
  }

//-----------------------------------------------------------------------------------------
  public boolean supports(DataObject object)
  {
    return object instanceof AngleObject;
  }
}
