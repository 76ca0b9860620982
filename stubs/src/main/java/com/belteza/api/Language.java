/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts from lang/&lt;file&gt;.properties on the class path; the key itself where there is none.
 */
public class Language {

    public static String getTranslatedText(String file, String key) {
        return getTranslatedText(file, key, Locale.getDefault());
    }

    public static String getTranslatedText(String file, String key, Locale locale) {
        try {
            return ResourceBundle.getBundle("lang/" + file, locale).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
