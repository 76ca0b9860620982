/* Stand-in for the VR device (not available): the launcher's VR menu pulls a trigger. */
package com.belteza.api.rendering.openVR;

import java.util.ArrayList;
import java.util.List;

/**
 * Each frame both controllers (roles 1 and 2) are reported with their button mask: 4 for the one
 * frame after a trigger, otherwise 0.
 */
public class OpenVRRenderer {

    private static final List<VRControllerCallback> callbacks = new ArrayList<>();
    /** The role whose trigger is pulled in the next frame, 0 for none. */
    public static volatile int trigger = 0;

    public static void addVRControllerCallback(VRControllerCallback callback) {
        callbacks.add(callback);
    }

    public static void reportControllers() {
        int pulled = trigger;
        trigger = 0;
        for (int role = 1; role <= 2; role++) {
            for (VRControllerCallback callback : new ArrayList<>(callbacks)) {
                callback.buttonPressed(pulled == role ? 4L : 0L, role);
            }
        }
    }
}
