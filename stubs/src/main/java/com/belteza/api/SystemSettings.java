/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Settings kept in a properties file that outlives the run: the system property belteza.settings
 * names it, by default .belteza-settings.properties in the user's home.
 */
public class SystemSettings {

    private static final File FILE = new File(System.getProperty("belteza.settings",
            System.getProperty("user.home") + File.separator + ".belteza-settings.properties"));
    private static final Properties settings = new Properties();
    /** The launcher's Settings menu: one item per name. */
    public static final Map<String, ActionListener> attributeActions = new LinkedHashMap<>();

    static {
        if (FILE.exists()) {
            try (Reader reader = new FileReader(FILE)) {
                settings.load(reader);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getAttribute(Class<?> owner, String key) {
        return settings.getProperty(owner.getName() + "." + key);
    }

    public static void setAttribute(Class<?> owner, String key, String value) {
        settings.setProperty(owner.getName() + "." + key, value);
        try (Writer writer = new FileWriter(FILE)) {
            settings.store(writer, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void addAttributeActionListener(String name, ActionListener listener) {
        attributeActions.put(name, listener);
    }

    /** Metric unless the setting says otherwise. */
    public static boolean isMetric() {
        return !"false".equals(getAttribute(SystemSettings.class, "metric"));
    }

    /** Metres, or feet when the units are not metric. */
    public static double convertMeasurement(double metres, boolean length) {
        return isMetric() ? metres : metres / 0.3048;
    }

    public static double getElevation(Vec4 position) {
        return position.z;
    }
}
