/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.rendering;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Colour picking: the view's pick pass hands out colours, reads the one under the mouse and keeps
 * its object as picked; while the left button drags, the picked object stays.
 */
public class BeltezaPickUtil {

    static final Map<Integer, Object> pickList = new HashMap<>();
    static Object pickedObject;
    static boolean picking;
    static boolean dragging;
    private static int nextColour = 0;

    public static Color getPickColour() {
        nextColour = nextColour % 0xFFFFFF + 1;
        return new Color(nextColour);
    }

    public static void addToPickList(int colour, Object object) {
        pickList.put(colour, object);
    }

    public static Object getPickedObject() {
        return pickedObject;
    }

    public static boolean isPicking() {
        return picking;
    }

    public static boolean isDragging() {
        return dragging;
    }
}
