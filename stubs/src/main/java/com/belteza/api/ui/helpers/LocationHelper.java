/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.ui.helpers;

import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.xstreamengine.XStreamEngineBridge;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;

/** Positions in the stand-in view (see RenderSettings). */
public class LocationHelper {

    private static int[] searchMode = {0, 0};

    public static Vec4 project(Vec4 world) {
        return RenderSettings.project(world, RenderSettings.getModelViewMatrix(false),
                RenderSettings.getProjectionMatrix(), RenderSettings.viewport);
    }

    /** The cloud point under the mouse, or else the point at z = 0 under it. */
    public static Vec4 getCursorPositionAsVector() {
        int[] viewport = RenderSettings.viewport;
        int x = RenderSettings.mouseX;
        int y = viewport[3] - RenderSettings.mouseY;
        double[] position = new double[4];
        if (XStreamEngineBridge.INSTANCE.findClosestPoint(RenderSettings.getModelViewMatrix(false),
                RenderSettings.getProjectionMatrix(), viewport, x, y, position, new byte[4]) != -1) {
            return new Vec4(position[0], position[1], position[2]);
        }
        Vec4 eye = RenderSettings.camera.eye;
        return new Vec4(eye.x + (x - viewport[2] / 2.0) / RenderSettings.scale,
                eye.y + (y - viewport[3] / 2.0) / RenderSettings.scale, 0);
    }

    /** Latitude and longitude degrees carry y and x. */
    public static Position getCursorPosition() {
        Vec4 v = getCursorPositionAsVector();
        return Position.fromDegrees(v.y, v.x, v.z);
    }

    public static void setSearchMode(int mode, int radius) {
        searchMode = new int[]{mode, radius};
    }

    public static void resetSearchMode() {
        searchMode = new int[]{0, 0};
    }

    /** The stand-in scene is flat. */
    public static boolean isOnGlobe(Vec4 point) {
        return false;
    }
}
