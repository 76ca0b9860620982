/*
 * Supplies the property-sheet labels for angle objects by extending the parent's key/label table
 * with two rows for "colour" and "lineWidth". The table is built on the first call and cached in a
 * static field for all later calls.
 */
package com.belteza.measuring.angle;

import com.belteza.api.Language;
import com.belteza.api.data.DataObjectRB;

public class AngleObjectRB extends DataObjectRB
{
  private static Object[][] results = null;

  //-----------------------------------------------------------------------------------------
  @Override
  protected Object[][] getContents()
  {
    // The cache is static, so it is built once for all instances, with the translations current at
    // that first call.
    if (results == null)
    {
      Object[][] dataArray = super.getContents();
      // Two extra rows follow the copied parent rows; e.g. a parent table of 5 rows gives 7, with
      // the new entries at indices 5 and 6.
      results = new Object[dataArray.length + 2][2];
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
