/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.rendering.openVR;

public interface VRControllerCallback {

    void buttonPressed(long button, int role);
}
