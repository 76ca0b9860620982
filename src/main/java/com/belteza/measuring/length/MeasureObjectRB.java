/*
 * Resource bundle that appends translated labels for the three measurement properties to the
 * parent bundle's key and label pairs, keyed by the same names the bean info uses.
 */
package com.belteza.measuring.length;

import com.belteza.api.Language;
import com.belteza.api.data.DataObjectRB;

public class MeasureObjectRB extends DataObjectRB {

	private static Object[][] results = null;

	protected Object[][] getContents() {

		// The table is built once and kept in a static field shared by every instance.
		if (results == null) {

			Object[][] dataArray = super.getContents();
			// The parent rows are copied and three rows are appended, so a parent with 5 rows
			// gives 8.
			results = new Object[dataArray.length + 3][2];
			for (int i = 0; i < dataArray.length; i++) {
				for (int t = 0; t < dataArray[i].length; t++) {
					results[i][t] = dataArray[i][t];
				}
			}
			results[dataArray.length][0] = "colour";
			results[dataArray.length][1] = Language.getTranslatedText(
					"Measuring", "colour");

			results[dataArray.length + 1][0] = "lineWidth";
			results[dataArray.length + 1][1] = Language.getTranslatedText(
					"Measuring", "width");

			results[dataArray.length + 2][0] = "showTriangle";
			results[dataArray.length + 2][1] = Language.getTranslatedText(
					"Measuring", "components");
		}

		return results;
	}
}
