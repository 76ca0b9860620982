/*
 * Checks that each of the six measurement kinds exports its points and survives a save-and-reload
 * round trip through DBNode. placeAll lays down one of each with clicks, using two cloud points
 * for heights; the tests turn the objects into nodes, clear unloads everything, and the tools
 * rebuild objects from the nodes. A reloaded object must keep its points, tag, stored properties
 * and drawn labels, and must be draggable where it stands. A tool must give null for another
 * kind's node.
 */
package com.belteza.measuring;

import static com.belteza.measuring.PlacementTest.exported;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandler;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.measuring.angle.AngleTool;
import com.belteza.measuring.length.MeasureTool;
import com.belteza.measuring.pin.PinTool;
import com.belteza.measuring.plumbline.PlumbLineTool;
import com.belteza.measuring.polyline.PolylineTool;
import com.belteza.measuring.width.WidthTool;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PersistenceTest extends Host {

    /**
     * Every handler class; a reload tries them in this order and keeps the first non-null result.
     */
    private static final List<Class<? extends DataObjectHandler>> TOOLS = List.of(MeasureTool.class,
            PlumbLineTool.class, PolylineTool.class, WidthTool.class, AngleTool.class, PinTool.class);

    /** One of each kind, by name. */
    private static Map<String, DataObject> placeAll() throws Exception {
        // Cloud points at (10,0,3) and (14,3,1) give the plumb line the heights of its top and its
        // foot.
        XStreamEngineBridge.INSTANCE.points.add(v(10, 0, 3));
        XStreamEngineBridge.INSTANCE.points.add(v(14, 3, 1));
        create(tool(MeasureTool.class), "distance");
        click(0, 0);
        click(3, 4);
        create(tool(AngleTool.class), "angle");
        // Angle clicks are the first arm end (4,0), the vertex (0,0) and the second arm end (0,3),
        // and they are exported in that order.
        click(4, 0);
        click(0, 0);
        click(0, 3);
        create(tool(PinTool.class), "pin");
        click(1, 2);
        create(tool(PlumbLineTool.class), "plumb");
        click(10, 0);
        click(14, 3);
        create(tool(PolylineTool.class), "polyline");
        click(0, 0);
        click(3, 4);
        click(3, 10);
        // Escape finishes the polyline after three nodes.
        escape();
        create(tool(WidthTool.class), "width");
        click(0, 0);
        click(4, 0);
        click(7, 3);
        Map<String, DataObject> byName = new HashMap<>();
        for (DataObject object : objects()) {
            byName.put(object.getName(), object);
        }
        return byName;
    }

    @Test
    void eachKindExportsItsMeasuredPoints() throws Exception {
        Map<String, DataObject> placed = placeAll();
        assertEquals(List.of(v(0, 0, 0), v(3, 4, 0)), exported(placed.get("distance")));
        assertEquals(List.of(v(4, 0, 0), v(0, 0, 0), v(0, 3, 0)), exported(placed.get("angle")));
        assertEquals(List.of(v(1, 2, 0)), exported(placed.get("pin")));
        // The plumb line drops straight down from (10,0,3) to the second point's height of 1, so
        // its foot is (10,0,1), not (14,3,1).
        assertEquals(List.of(v(10, 0, 3), v(10, 0, 1)), exported(placed.get("plumb")));
        assertEquals(List.of(v(0, 0, 0), v(3, 4, 0), v(3, 10, 0)), exported(placed.get("polyline")));
        // The width exports its midpoint (2,0) and the snapped point (2,3).
        assertEquals(List.of(v(2, 0, 0), v(2, 3, 0)), exported(placed.get("width")));
    }

    @Test
    void eachKindReopensFinishedWithItsNamePointsColourWidthAndLabel() throws Exception {
        List<DBNode> saved = new ArrayList<>();
        for (DataObject object : placeAll().values()) {
            DBNode node = object.toDBNode();
            // Colour and line width are changed before reloading so the properties check proves
            // they are restored; the width keeps its text form, 3.0 if stored with a decimal
            // point, else 3.
            node.setProperty("Colour", "" + Color.RED.getRGB());
            if (node.getProperty("LineWidth") != null) {
                node.setProperty("LineWidth", node.getProperty("LineWidth").contains(".") ? "3.0" : "3");
            }
            saved.add(node);
        }
        // The original objects' labels are taken before clear unloads them.
        List<String> labels = labels();
        clear();

        for (DBNode node : saved) {
            DataObject reopened = null;
            for (Class<? extends DataObjectHandler> type : TOOLS) {
                // The first tool that accepts the node wins, and later tools are not asked.
                reopened = reopened != null ? reopened : tool(type).createObjectDBNode(node);
            }
            assertNotNull(reopened, node.getTagID());
            List<Vec4> points = exported(reopened);
            // A mouse move and a rendered frame must leave the reloaded points where they were, so
            // the object comes back finished and not still being placed.
            move(20, 20);
            labels();
            assertEquals(points, exported(reopened), node.getTagID());
            assertEquals(node.getTagID(), reopened.toDBNode().getTagID());
            // Saving the reloaded object again must give exactly the properties it was built from.
            assertEquals(node.properties, reopened.toDBNode().properties, node.getTagID());
        }
        List<String> reopenedLabels = labels();
        // Both lists are sorted because reload order follows a HashMap and need not match the
        // drawing order.
        Collections.sort(labels);
        Collections.sort(reopenedLabels);
        assertEquals(labels, reopenedLabels);
    }

    @Test
    void aReopenedPinIsDraggedFromWhereItStands() throws Exception {
        // placeAll's pin stays loaded, and its node reloads a second pin at (1,2); the drag is
        // expected to move that reloaded pin to (5,5).
        DataObject pin = tool(PinTool.class).createObjectDBNode(placeAll().get("pin").toDBNode());
        drag(1, 2, 5, 5);
        assertEquals(List.of(v(5, 5, 0)), exported(pin));
    }

    @Test
    void aReopenedWidthOrPolylineGoesToWhereItsNodeWasDragged() throws Exception {
        Map<String, DataObject> placed = placeAll();
        DBNode width = placed.get("width").toDBNode();
        DBNode polyline = placed.get("polyline").toDBNode();
        // clear runs before each reload so only the reloaded object can be hit by the drag.
        clear();
        DataObject reopened = tool(WidthTool.class).createObjectDBNode(width);
        // The width's first node is dragged from (0,0) to (1,-1), and goTo is expected to centre
        // there.
        drag(0, 0, 1, -1);
        reopened.goTo();
        assertEquals(v(1, -1, 100), RenderSettings.camera.eye);
        clear();
        reopened = tool(PolylineTool.class).createObjectDBNode(polyline);
        // The polyline's middle node is dragged from (3,4) to (5,4), and goTo centres on that
        // dragged node rather than on the last node (3,10).
        drag(3, 4, 5, 4);
        reopened.goTo();
        assertEquals(v(5, 4, 100), RenderSettings.camera.eye);
    }

    @Test
    void aToolMakesNothingOfAnotherKindsNode() throws Exception {
        // The node has only the Angle tag and no properties; every other tool must return null for
        // it.
        DBNode angle = new DBNode();
        angle.setTagID("Angle");
        for (Class<? extends DataObjectHandler> type : TOOLS) {
            if (type != AngleTool.class) {
                assertNull(tool(type).createObjectDBNode(angle), type.getName());
            }
        }
    }
}
