/*
 * Collects the text of every label drawn outside a picking pass in one shared list, so a test can
 * clear it, render a frame and read back which labels that frame drew.
 */
package com.belteza.api.gl;

import com.belteza.api.rendering.BeltezaPickUtil;
import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Takes the stand-in's place in the tests: keeps the labels drawn instead of drawing them. */
public class GLUtil {

    public static final List<String> texts = new CopyOnWriteArrayList<>();

    public static void renderText(GL2 gl, String text, Vec4 position, Color outline, Color fill, float size,
            boolean clipSafe) {
        // Labels drawn while picking are left out, so only the visible drawing fills the list.
        if (!BeltezaPickUtil.isPicking()) {
            texts.add(text);
        }
    }
}
