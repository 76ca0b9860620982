/*
 * Lazily builds a single class-wide table: the parent's translated key/label pairs plus labels for
 * the colour and lineWidth properties on the plumb line's property sheet.
 */
package com.belteza.measuring.plumbline;

import com.belteza.api.Language;
import com.belteza.api.data.DataObjectRB;

public class PlumbLineObjectRB extends DataObjectRB {
	private static Object[][] results = null;

	protected Object[][] getContents() {
		if (results == null) {
			Object[][] dataArray = super.getContents();
			// Adds two rows after the copied ones; because the cache is static, later calls return
			// this same array.
			results = new Object[dataArray.length + 2][2];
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
		}
		return results;
	}
}
