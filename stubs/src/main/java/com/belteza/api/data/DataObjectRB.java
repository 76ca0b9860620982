/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.data;

import com.belteza.api.Language;

import java.util.ListResourceBundle;

/** Property sheet labels of the base DataObject properties. */
public class DataObjectRB extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        return new Object[][]{{"name", Language.getTranslatedText("Api", "name")}};
    }
}
