package com.belteza.measuring;

import gov.nasa.worldwind.geom.Vec4;

import java.util.List;

/**
 * 
 * Interface that declares that a render entity is segmentable, ie, will supply
 * two points so it can be segmented into a polyline
 *
 */
public interface Segmentable
{
    /**
     * returns a list of points
     * @return the start and end points
     */
    List<Vec4> getStartEndPoints();
}
