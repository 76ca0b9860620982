/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.ui.helpers;

import javax.swing.JFrame;

public class LayoutHelper {

    /** Set by the launcher. */
    public static JFrame mainFrame;

    public static JFrame getMainFrame() {
        return mainFrame;
    }

    public static void forceRedraw() {
        if (mainFrame != null) {
            mainFrame.repaint();
        }
    }
}
