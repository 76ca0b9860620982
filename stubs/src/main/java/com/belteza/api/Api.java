/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Icon scaling and the startup listeners, which the launcher fires once after the plug-in started.
 */
public class Api {

    private static final List<PropertyChangeListener> startupListeners = new ArrayList<>();

    public static ImageIcon resizeIcon(ImageIcon icon, int size) {
        return new ImageIcon(icon.getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
    }

    public static void addStartupListener(PropertyChangeListener listener) {
        startupListeners.add(listener);
    }

    public static void removeStartupListener(PropertyChangeListener listener) {
        startupListeners.remove(listener);
    }

    /**
     * Runs over a copy, since the listeners remove themselves.
     */
    public static void fireStartup() {
        for (PropertyChangeListener listener : new ArrayList<>(startupListeners)) {
            listener.propertyChange(new PropertyChangeEvent(Api.class, "startup", false, true));
        }
    }
}
