/*
 * Resource bundle contents: the parent's key/value rows plus one more row that maps "colour" to
 * its translated label.
 */
package com.belteza.measuring.pin;

import com.belteza.api.Language;
import com.belteza.api.data.DataObjectRB;

public class PinObjectRB extends DataObjectRB {

    private static Object[][] results = null;

    @Override
    protected Object[][] getContents() {
        // Built on the first call and cached in a static field, so every instance and later call
        // shares the same array.
        if (results == null) {
            Object[][] dataArray = super.getContents();
            results = new Object[dataArray.length + 1][2];

            for (int i = 0; i < dataArray.length; i++) {
                for (int t = 0; t < dataArray[i].length; t++) {
                    results[i][t] = dataArray[i][t];
                }
            }
            results[dataArray.length][0] = "colour";
            results[dataArray.length][1] = Language.getTranslatedText("Measuring", "colour");
        }
        return results;
    }
}
