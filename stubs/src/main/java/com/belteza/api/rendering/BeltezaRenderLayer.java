/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.rendering;

import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

/** A layer the view renders every frame, once for picking and once to draw. */
public abstract class BeltezaRenderLayer {

    private String name;

    public BeltezaRenderLayer(int order, boolean first, boolean second) {
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract void render(GL2 gl, Vec4 eyePoint, boolean picking);
}
