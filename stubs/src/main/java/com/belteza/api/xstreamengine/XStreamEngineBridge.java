/* Stand-in for the point-cloud engine (not available): the points of an XYZ text file. */
package com.belteza.api.xstreamengine;

import com.belteza.api.rendering.RenderSettings;

import gov.nasa.worldwind.geom.Vec4;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class XStreamEngineBridge {

    public static final XStreamEngineBridge INSTANCE = new XStreamEngineBridge();
    /** Points nearer than this many pixels can be found under the mouse. */
    private static final double PICK_RADIUS = 5;
    public final List<Vec4> points = new ArrayList<>();
    private final Set<Integer> selection = new LinkedHashSet<>();

    /** Reads "x y z" lines. */
    public void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file)) {
            String[] xyz = line.trim().split("\\s+");
            if (xyz.length >= 3) {
                points.add(new Vec4(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2])));
            }
        }
    }

    /**
     * The index of the point whose window position is nearest (x, y), with its position; -1 where
     * none lies within a few pixels.
     */
    public int findClosestPoint(double[] modelView, double[] projection, int[] viewport, int x, int y,
            double[] position, byte[] colour) {
        int closest = -1;
        double best = PICK_RADIUS;
        for (int i = 0; i < points.size(); i++) {
            Vec4 p = points.get(i);
            Vec4 w = RenderSettings.project(p, modelView, projection, viewport);
            double d = Math.hypot(w.x - x, w.y - y);
            if (d < best) {
                best = d;
                closest = i;
            }
        }
        if (closest != -1) {
            Vec4 p = points.get(closest);
            position[0] = p.x;
            position[1] = p.y;
            position[2] = p.z;
        }
        return closest;
    }

    /** Adds the points within the sphere {x, y, z, radius} to the selection. */
    public void selectPointsByVolume(double[] sphere, int mode, boolean first, boolean second) {
        Vec4 centre = new Vec4(sphere[0], sphere[1], sphere[2]);
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).distanceTo3(centre) <= sphere[3]) {
                selection.add(i);
            }
        }
    }

    public long getSelectedPointsCount() {
        return selection.size();
    }

    /** 3 doubles and 5 bytes a point; the 56 floats a point stay 0. */
    public void getSelectedPoints(double[] positions, byte[] colours, float[] gaussian, long offset, int count) {
        int n = 0;
        for (int index : selection) {
            if (n >= offset && n < offset + count) {
                Vec4 p = points.get(index);
                int k = (int) (n - offset);
                positions[3 * k] = p.x;
                positions[3 * k + 1] = p.y;
                positions[3 * k + 2] = p.z;
            }
            n++;
        }
    }

    public void clearSelectedPoints() {
        selection.clear();
    }
}
