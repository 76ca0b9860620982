/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api;

import gov.nasa.worldwind.geom.Plane;
import gov.nasa.worldwind.geom.Vec4;

import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class BeltezaUtils {

    /**
     * Least-squares plane through the centroid: its normal is the eigenvector of the smallest
     * eigenvalue of the points' covariance.
     */
    public static Plane computePlane(List<Vec4> points) {
        Vec4 centroid = Vec4.ZERO;
        for (Vec4 p : points) {
            centroid = centroid.add3(p);
        }
        centroid = centroid.divide3(points.size());
        RealMatrix covariance = new Array2DRowRealMatrix(3, 3);
        for (Vec4 p : points) {
            double[] d = {p.x - centroid.x, p.y - centroid.y, p.z - centroid.z};
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    covariance.addToEntry(i, j, d[i] * d[j]);
                }
            }
        }
        EigenDecomposition eigen = new EigenDecomposition(covariance);
        int smallest = 0;
        for (int i = 1; i < 3; i++) {
            if (eigen.getRealEigenvalue(i) < eigen.getRealEigenvalue(smallest)) {
                smallest = i;
            }
        }
        RealVector n = eigen.getEigenvector(smallest);
        Vec4 normal = new Vec4(n.getEntry(0), n.getEntry(1), n.getEntry(2));
        return new Plane(normal.x, normal.y, normal.z, -normal.dot3(centroid));
    }
}
