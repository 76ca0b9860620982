package com.belteza.measuring;

import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

/**
 * 
 * Interface that declares that a render entity is renderable on the
 * Measurement Layer
 *
 */
public interface MeasurementRenderable
{
    // <editor-fold desc="Interface Methods">
    public void render(GL2 gl, Vec4 eyePoint, boolean picking);
    /**
     * Whether the object was picked, as tracked by its rendering.
     */
    public boolean getPicked();
    // </editor-fold>
}
