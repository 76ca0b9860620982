/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.data.management;

import java.util.Properties;

/** A tag and string properties: one saved object. */
public class DBNode {

    private String tagID = "";
    public final Properties properties = new Properties();

    public String getTagID() {
        return tagID;
    }

    public void setTagID(String tagID) {
        this.tagID = tagID;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }
}
