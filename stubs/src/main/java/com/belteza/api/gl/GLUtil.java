/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.gl;

import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.rendering.RenderSettings;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.Font;

public class GLUtil {

    private static TextRenderer textRenderer;

    /**
     * Draws the text at the window position (origin bottom left), its outline one pixel down and
     * right. Text takes no part in picking.
     */
    public static void renderText(GL2 gl, String text, Vec4 position, Color outline, Color fill, float size,
            boolean clipSafe) {
        if (BeltezaPickUtil.isPicking()) {
            return;
        }
        if (textRenderer == null) {
            textRenderer = new TextRenderer(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        }
        textRenderer.beginRendering(RenderSettings.viewport[2], RenderSettings.viewport[3]);
        textRenderer.setColor(outline);
        textRenderer.draw(text, (int) position.x + 1, (int) position.y - 1);
        textRenderer.setColor(fill);
        textRenderer.draw(text, (int) position.x, (int) position.y);
        textRenderer.endRendering();
    }
}
