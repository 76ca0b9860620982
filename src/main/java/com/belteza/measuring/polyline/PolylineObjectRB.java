/*
 * Extends the inherited resource bundle contents with translated labels for the colour and
 * lineWidth properties, builds the combined table once and caches it.
 */
package com.belteza.measuring.polyline;

import com.belteza.api.Language;
import com.belteza.api.data.DataObjectRB;

public class PolylineObjectRB extends DataObjectRB
{
	
	/**
	 * Static cache shared by every instance; the first getContents call builds it and later calls
	 * reuse it.
	 */
	private static Object[][] results = null;
	
	@Override
	protected Object[][] getContents()
	{
		if (results == null)
		{
			Object[][] dataArray = super.getContents();
			
			// Two extra rows follow the copied inherited rows.
			results = new Object[dataArray.length + 2][2];
			
			//copy the inherited entries first
			
			for (int i = 0; i < dataArray.length; i++)
			{
				for (int t = 0; t < dataArray[i].length; t++)
				{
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
