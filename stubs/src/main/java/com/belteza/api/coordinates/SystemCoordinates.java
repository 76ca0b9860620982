/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.coordinates;

import gov.nasa.worldwind.geom.Vec4;

/** The stand-in scene is in plain x, y, z metres. */
public class SystemCoordinates {

    public static double[] convertValues(Vec4 v) {
        return new double[]{v.x, v.y, v.z};
    }

    public static boolean isECEF() {
        return false;
    }
}
