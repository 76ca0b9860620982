/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.ui;

/** The stand-in view has no input modes of its own. */
public class InputSelector {

    public static void removeInputMode(Object mode) {
    }
}
