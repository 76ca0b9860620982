/*
 * Checks editing of placed measurements: dragging nodes, undo, colour passed along a selection,
 * the property sheet, the labels of the right-triangle legs and where goTo centres each kind.
 * distance builds a two-click MeasureObject and returns only the new object. Host.clear runs after
 * each test, so every test starts with no objects, an empty selection and the eye at (0, 0, 100).
 */
package com.belteza.measuring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.data.DataObject;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.measuring.length.MeasureObject;
import com.belteza.measuring.length.MeasureTool;
import com.belteza.measuring.pin.PinObject;
import com.belteza.measuring.pin.PinTool;
import com.belteza.measuring.polyline.PolylineTool;
import com.belteza.measuring.width.WidthTool;
import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.awt.Color;
import java.util.List;

import org.junit.jupiter.api.Test;

class EditTest extends Host {

    private static MeasureObject distance(double x, double y, double toX, double toY) throws Exception {
        List<DataObject> before = objects();
        create(tool(MeasureTool.class), "d");
        click(x, y);
        click(toX, toY);
        // Only the object missing from the earlier list is taken, so distances placed earlier in
        // the same test are never returned.
        return (MeasureObject) objects().stream().filter(o -> !before.contains(o)).findFirst().get();
    }

    @Test
    void draggingANodeMovesItAndTheLabelWithOneUndoStepPerDrag() throws Exception {
        MeasureObject d = distance(0, 0, 4, 0);
        // Dragging the end from (4,0) to (4,3) makes a 3-4-5 triangle: the length becomes 5 m and
        // the label moves to the midpoint (2,1.5).
        drag(4, 0, 4, 3);
        assertEquals(List.of(v(0, 0, 0), v(4, 3, 0)), d.getStartEndPoints());
        assertEquals(v(2, 1.5, 0), d.getLocationAsVec4());
        assertTrue(labels().contains("5 m"));

        // A single undo restores the whole drag, although drag sends three separate move steps.
        d.undo();
        assertEquals(v(4, 0, 0), d.getStartEndPoints().get(1));
        drag(0, 0, 0, 1);
        // After a second drag of the start point, two undos step back through both drags to the
        // original nodes.
        d.undo();
        d.undo();
        assertEquals(List.of(v(0, 0, 0), v(4, 0, 0)), d.getStartEndPoints());
    }

    @Test
    void undoStepsBackThroughEachChange() throws Exception {
        MeasureObject d = distance(0, 0, 4, 0);
        d.setColour(Color.RED);
        d.setColour(Color.BLUE);
        // Each setColour is its own undo step; the second undo gives GREEN, the colour a new
        // distance starts with.
        d.undo();
        assertEquals(Color.RED, d.getColour());
        d.undo();
        assertEquals(Color.GREEN, d.getColour());
    }

    @Test
    void draggingEmptySpaceMovesNothing() throws Exception {
        MeasureObject d = distance(0, 0, 4, 0);
        // The press at (2,2) hits no node, so the drag to (6,6) leaves the distance alone.
        drag(2, 2, 6, 6);
        assertEquals(List.of(v(0, 0, 0), v(4, 0, 0)), d.getStartEndPoints());
    }

    @Test
    void triangleLabelsTheRightAngleLegs() throws Exception {
        // The cloud gives heights 10 and 2 at the ends, so the distance runs from (0,0,10) to
        // (4,0,2): a slant of sqrt(16 + 64) = 8.9443 m, a drop of 8 m and a run of 4 m.
        XStreamEngineBridge.INSTANCE.points.add(v(0, 0, 10));
        XStreamEngineBridge.INSTANCE.points.add(v(4, 0, 2));
        MeasureObject d = distance(0, 0, 4, 0);
        d.setShowTriangle(true);
        assertTrue(labels().containsAll(List.of("8.9443 m", "8 m", "4 m")));
    }

    @Test
    void theLeadSelectedObjectPassesItsColourToTheOtherSelectedOfItsKind() throws Exception {
        MeasureObject lead = distance(0, 0, 1, 0);
        MeasureObject peer = distance(0, 1, 1, 1);
        MeasureObject other = distance(0, 2, 1, 2);
        // Only lead and peer are selected, so other, though also a distance, keeps GREEN.
        DataObject.getSelectedObjects().addAll(List.of(lead, peer));
        lead.setColour(Color.RED);
        assertEquals(Color.RED, peer.getColour());
        assertEquals(Color.GREEN, other.getColour());
    }

    @Test
    void thePropertySheetWritesToItsObject() throws Exception {
        create(tool(PinTool.class), "p");
        click(1, 1);
        PinObject pin = (PinObject) objects().get(0);
        Property colour = null;
        // The property is looked up by its internal name, colour; its display name is checked
        // separately.
        for (Property property : ((PropertySheetPanel) pin.getEditor()).getProperties()) {
            if (property.getName().equals("colour")) {
                colour = property;
            }
        }
        assertEquals("Colour", colour.getDisplayName());
        colour.setValue(Color.BLUE);
        assertEquals(Color.BLUE, pin.getColour());
    }

    @Test
    void goToCentresOnAFinishedMeasurementOnly() throws Exception {
        create(tool(MeasureTool.class), "d");
        click(2, 2);
        // With one click the distance is unfinished, and goTo leaves the eye at (0,0,100); after
        // the second click it centres on the midpoint (3,3).
        objects().get(0).goTo();
        assertEquals(v(0, 0, 100), RenderSettings.camera.eye);
        click(4, 4);
        objects().get(0).goTo();
        assertEquals(v(3, 3, 100), RenderSettings.camera.eye);
        clear();

        create(tool(PolylineTool.class), "l");
        click(4, 4);
        click(6, 6);
        escape();
        // The polyline finished with escape centres on (6,6), the last node placed, and not on its
        // midpoint (5,5).
        objects().get(0).goTo();
        assertEquals(v(6, 6, 100), RenderSettings.camera.eye);
        clear();

        create(tool(WidthTool.class), "w");
        click(2, 2);
        click(6, 2);
        click(9, 5);
        // The width centres on its first click (2,2) and not on the segment's midpoint (4,2).
        objects().get(0).goTo();
        assertEquals(v(2, 2, 100), RenderSettings.camera.eye);
    }
}
