/*
 * Places each kind of measurement through Host's answered name dialog and clicks, then checks the
 * labels one rendered frame draws and the points export gives. It covers lengths, angles, pin
 * coordinates, plumb-line drops, polyline sums and width snapping, and what escape and a cancelled
 * or empty name do. exported joins every list an object hands to its export callback into one
 * list; the other test classes use it too.
 */
package com.belteza.measuring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandler;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.measuring.angle.AngleTool;
import com.belteza.measuring.length.MeasureTool;
import com.belteza.measuring.pin.PinTool;
import com.belteza.measuring.plumbline.PlumbLineTool;
import com.belteza.measuring.polyline.PolylineTool;
import com.belteza.measuring.width.WidthTool;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlacementTest extends Host {

    @Test
    void distanceIsLabelledWithItsLength() throws Exception {
        create(tool(MeasureTool.class), "d");
        click(0, 0);
        // From (0,0) to (3,4) is 5 m.
        click(3, 4);
        assertTrue(labels().contains("5 m"));
        assertEquals("d", objects().get(0).getName());
    }

    @Test
    void angleIsLabelledInDegreesAtTheSecondClick() throws Exception {
        create(tool(AngleTool.class), "a");
        // Arms to (4,0) and (0,3) from the vertex (0,0) meet at 90°.
        click(4, 0);
        click(0, 0);
        click(0, 3);
        assertTrue(labels().contains("90\u00b0"));
    }

    @Test
    void pinIsLabelledWithItsCoordinates() throws Exception {
        // A cloud point under the click gives the pin its z of 7.
        XStreamEngineBridge.INSTANCE.points.add(v(1.5, 2.25, 7));
        create(tool(PinTool.class), "p");
        click(1.5, 2.25);
        assertTrue(labels().containsAll(List.of("X: 1.5", "Y: 2.25", "Z: 7")));
    }

    @Test
    void plumbLineIsLabelledWithTheDropToItsFootPoint() throws Exception {
        XStreamEngineBridge.INSTANCE.points.add(v(0, 0, 3));
        XStreamEngineBridge.INSTANCE.points.add(v(4, 3, 1));
        create(tool(PlumbLineTool.class), "pl");
        // The foot takes the second point's height straight below the first click: a drop of 3 - 1
        // = 2 m.
        click(0, 0);
        click(4, 3);
        assertTrue(labels().contains("2 m"));
        assertEquals(List.of(v(0, 0, 3), v(0, 0, 1)), exported(objects().get(0)));
    }

    @Test
    void plumbLineWithShiftEndsAtTheCameraEye() throws Exception {
        XStreamEngineBridge.INSTANCE.points.add(v(0, 0, 3));
        create(tool(PlumbLineTool.class), "pl");
        click(0, 0);
        move(2, 2);
        // With SHIFT the line ends at the eye (0,0,100) instead of at a cloud point: 100 - 3 = 97
        // m.
        mouse(MouseEvent.MOUSE_CLICKED, 2, 2, MouseEvent.BUTTON1, InputEvent.SHIFT_DOWN_MASK);
        assertTrue(labels().contains("97 m"));
        assertEquals(v(0, 0, 100), exported(objects().get(0)).get(1));
    }

    @Test
    void polylineSumsItsSegmentsUntilEscape() throws Exception {
        create(tool(PolylineTool.class), "l");
        click(0, 0);
        click(3, 4);
        click(3, 10);
        escape();
        // After escape a further click must not add a node: 5 m + 6 m = 11 m over 3 nodes.
        click(20, 0);
        assertTrue(labels().contains("11 m"));
        assertEquals(3, exported(objects().get(0)).size());
    }

    @Test
    void polylineEscapeBeforeAnyNodeDiscardsIt() throws Exception {
        create(tool(PolylineTool.class), "l");
        escape();
        assertTrue(objects().isEmpty());
    }

    @Test
    void widthSnapsTheThirdClickParallelToTheSegment() throws Exception {
        create(tool(WidthTool.class), "w");
        click(0, 0);
        click(4, 0);
        // The third click (7,3) slides parallel to the segment onto the line through the midpoint
        // (2,0), giving (2,3) and 3 m; the 5 m slide is under the cap of 10 × 4 m.
        click(7, 3);
        assertTrue(labels().contains("3 m"));
        assertEquals(List.of(v(2, 0, 0), v(2, 3, 0)), exported(objects().get(0)));
    }

    @Test
    void widthSnapStopsTenSegmentLengthsFromTheThirdClick() throws Exception {
        create(tool(WidthTool.class), "w");
        click(0, 0);
        click(0.5, 0);
        // A full slide would move (10,1) 9.75 m to x 0.25, but the cap is 10 × 0.5 = 5 m, so the
        // point stops at (5,1).
        click(10, 1);
        assertEquals(v(5, 1, 0), exported(objects().get(0)).get(1));
    }

    @Test
    void escapeRemovesOnlyAMeasurementStillBeingPlaced() throws Exception {
        for (Class<? extends DataObjectHandler> type
                : List.of(MeasureTool.class, AngleTool.class, PinTool.class, PlumbLineTool.class, WidthTool.class)) {
            create(tool(type), "placing");
            move(1, 1);
            escape();
            assertTrue(objects().isEmpty(), type.getName());
        }
        assertTrue(labels().isEmpty());
        create(tool(MeasureTool.class), "done");
        click(0, 0);
        click(0, 2);
        // Escape after a finished distance keeps it and its 2 m label.
        escape();
        assertEquals(1, objects().size());
        assertTrue(labels().contains("2 m"));
    }

    @Test
    void cancelledNameDialogCreatesNothingAndAnEmptyNameTakesTheToolName() throws Exception {
        // A null answer cancels and creates nothing; an empty name falls back to the tool's name,
        // Pin.
        create(tool(PinTool.class), null);
        assertTrue(objects().isEmpty());
        create(tool(PinTool.class), "");
        assertEquals("Pin", objects().get(0).getName());
    }

    static List<Vec4> exported(DataObject object) {
        List<Vec4> points = new ArrayList<>();
        // Every list passed to the callback is appended in order, and the name is ignored.
        object.export((name, list) -> points.addAll(list));
        return points;
    }
}
