/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.ui;

import com.l2fprod.common.beans.editor.ColorPropertyEditor;

public class BeltezaColourPropertyEditor extends ColorPropertyEditor {
}
