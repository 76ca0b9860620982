/*
 * Tests the measuring tool's VR input on top of Host. The first test drives the tool through
 * OpenVRRenderer.trigger, the same field the launcher's VR menu sets, and then checks labels and
 * objects. The second test calls MeasureTool.buttonPressed directly. Both tests wait 1100 ms
 * wherever a press must count on its own.
 */
package com.belteza.measuring;

import static com.belteza.measuring.PlacementTest.exported;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.rendering.openVR.OpenVRRenderer;
import com.belteza.measuring.length.MeasureObject;
import com.belteza.measuring.length.MeasureTool;

import java.util.List;

import org.junit.jupiter.api.Test;

class VRTest extends Host {

    /** Pulls a controller's trigger for one frame, after the second that presses must lie apart. */
    private static List<String> trigger(int role) throws Exception {
        Thread.sleep(1100);
        OpenVRRenderer.trigger = role;
        return labels();
    }

    @Test
    void theFirstControllerPlacesADistanceThatTheSecondEndsAtThePointer() throws Exception {
        create(tool(MeasureTool.class), "by mouse");
        click(5, 5);
        click(6, 6);
        // The first trigger fixes the start at (0, 0) and the second ends the line at (3, 4), so
        // the label must read sqrt(9 + 16) = 5 m.
        move(0, 0);
        trigger(1);
        move(3, 4);
        assertTrue(trigger(1).contains("5 m"));
        // The new distance is found by its name, because the object made by mouse is also loaded.
        MeasureObject placed = (MeasureObject) objects().stream()
                .filter(o -> !o.getName().equals("by mouse")).findFirst().get();
        assertEquals(List.of(v(0, 0, 0), v(3, 4, 0)), exported(placed));

        // One more trigger adds a third object, and the second controller's trigger removes it
        // again without touching the placed distance.
        trigger(1);
        assertEquals(3, objects().size());
        trigger(2);
        assertEquals(2, objects().size());
        assertTrue(objects().contains(placed));
    }

    @Test
    void aHeldOrQuicklyRepeatedTriggerCountsOnce() throws Exception {
        MeasureTool tool = tool(MeasureTool.class);
        Thread.sleep(1100);
        tool.buttonPressed(4, 1);
        tool.buttonPressed(0, 1);
        tool.buttonPressed(4, 1);
        Thread.sleep(1100);
        tool.buttonPressed(4, 1);
        MeasureObject placing = (MeasureObject) objects().get(0);
        assertTrue(placing.isAdding());
        tool.buttonPressed(0, 1);
        tool.buttonPressed(4, 1);
        assertFalse(placing.isAdding());
    }
}
