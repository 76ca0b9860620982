/*
 * Supplies the property sheet labels for WidthObject: the parent's key and label pairs plus colour
 * and lineWidth.
 */
package com.belteza.measuring.width;

import com.belteza.api.Language;
import com.belteza.api.data.DataObjectRB;

public class WidthObjectRB extends DataObjectRB {

	private static Object[][] results = null;

	@Override
	protected Object[][] getContents() {
		// Built once and cached in a static field shared by every instance.
		if (results == null) {
			Object[][] dataArray = super.getContents();
			results = new Object[dataArray.length + 2][2];
			for (int i = 0; i < dataArray.length; i++) {
				for (int t = 0; t < dataArray[i].length; t++) {
					results[i][t] = dataArray[i][t];
				}
			}
			results[dataArray.length][0] = "colour";
			results[dataArray.length][1] = Language.getTranslatedText("Measuring", "colour");
			results[dataArray.length + 1][0] = "lineWidth";
			results[dataArray.length + 1][1] = Language.getTranslatedText("Measuring", "width");
		}
		return results;
	}
}
