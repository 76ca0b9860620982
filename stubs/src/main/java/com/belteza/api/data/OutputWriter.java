/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.data;

import gov.nasa.worldwind.geom.Vec4;

import java.util.List;

public interface OutputWriter {

    void writeData(String name, List<Vec4> points);
}
