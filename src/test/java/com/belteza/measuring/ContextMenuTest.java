/*
 * Exercises the context menu a tool builds for the current selection: an angle between two
 * selected distances, and turning a distance or width into a polyline with a chosen number of
 * components, which a background process registers. select places a measurement by clicks and adds
 * only the new objects to the selection. choose clicks the matching menu item on the Swing thread
 * while Host.answer fills in its dialog. generated then polls until a PolylineObject appears and
 * exports its nodes.
 */
package com.belteza.measuring;

import static com.belteza.measuring.PlacementTest.exported;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandler;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.measuring.length.MeasureTool;
import com.belteza.measuring.pin.PinTool;
import com.belteza.measuring.polyline.PolylineObject;
import com.belteza.measuring.width.WidthTool;

import gov.nasa.worldwind.geom.Vec4;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ContextMenuTest extends Host {

    /** Places a measurement with these clicks and selects it. */
    private static void select(Class<? extends DataObjectHandler> type, double... clicks) throws Exception {
        List<DataObject> before = objects();
        // The name is "m" plus the current object count, so a test's first measurement is "m0",
        // the name the generated polyline is later expected to carry.
        create(tool(type), "m" + before.size());
        // clicks holds x, y pairs in metres, so its length must be even.
        for (int i = 0; i < clicks.length; i += 2) {
            click(clicks[i], clicks[i + 1]);
        }
        // Comparing against the earlier objects adds only what this call placed and keeps earlier
        // selections in place.
        objects().stream().filter(o -> !before.contains(o)).forEach(DataObject.getSelectedObjects()::add);
    }

    /** Chooses the selection's context item, answering its dialog; gives the dialog's message. */
    private static Object choose(Class<? extends DataObjectHandler> type, String item, Object answer)
            throws Exception {
        // The answering thread starts before the click, so it is already watching when the item's
        // dialog shows.
        CompletableFuture<Object> message = answer(answer);
        for (JMenuItem menuItem : tool(type).getContextualItems(new ArrayList<>(DataObject.getSelectedObjects()))) {
            if (menuItem.getText().equals(item)) {
                SwingUtilities.invokeAndWait(menuItem::doClick);
                return message.get();
            }
        }
        // Reached only when no item has this text; the error carries the missing label.
        throw new AssertionError(item);
    }

    /** The nodes of the polyline that the background process registers. */
    private static List<Vec4> generated() throws Exception {
        // Polls up to 250 times at 20 ms, about five seconds, because the polyline appears from a
        // background process and not during the click.
        for (int i = 0; i < 250; i++) {
            for (DataObject object : objects()) {
                if (object instanceof PolylineObject) {
                    return exported(object);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no polyline");
    }

    @Test
    void angleBetweenTwoDistances() throws Exception {
        select(MeasureTool.class, 0, 0, 4, 0);
        select(MeasureTool.class, 1, 1, 1, 4);
        // A distance along x and one along y give the dialog message "Angle: 90°"; the null answer
        // then cancels the dialog.
        assertEquals("Angle: 90\u00b0", choose(MeasureTool.class, "Angle", null));
    }

    @Test
    void polylineOverAnEmptyCloudRunsStraightWithANodePerComponent() throws Exception {
        select(MeasureTool.class, 0, 0, 8, 0);
        // Four components over the 8 m distance give five nodes 2 m apart, and with no cloud
        // points they stay at z 0.
        choose(MeasureTool.class, "Polyline", "4");
        assertEquals(List.of(v(0, 0, 0), v(2, 0, 0), v(4, 0, 0), v(6, 0, 0), v(8, 0, 0)), generated());
        DataObject polyline = objects().stream().filter(o -> o instanceof PolylineObject).findFirst().get();
        // The polyline takes the selected distance's name, m0.
        assertEquals("m0", polyline.getName());
        polyline.goTo();
        // goTo is expected to centre the eye on (4, 0), the middle of the line, at the height of
        // 100 that clear sets.
        assertEquals(v(4, 0, 100), RenderSettings.camera.eye);
    }

    @Test
    void polylineNodesComeFromTheCloudWhereItLiesNear() throws Exception {
        // The grid runs over x 1 to 7 and y -0.5 to 0.5 at z 0.5, so it covers the inner nodes at
        // x 2, 4 and 6 but not the ends at 0 and 8, which stay at z 0.
        for (double x = 1; x <= 7; x += 0.5) {
            for (double y = -0.5; y <= 0.5; y += 0.5) {
                XStreamEngineBridge.INSTANCE.points.add(v(x, y, 0.5));
            }
        }
        select(MeasureTool.class, 0, 0, 8, 0);
        choose(MeasureTool.class, "Polyline", "4");
        assertEquals(List.of(v(0, 0, 0), v(2, 0, 0.5), v(4, 0, 0.5), v(6, 0, 0.5), v(8, 0, 0)), generated());
    }

    /** A slope rising with y, and a metre lower where y <= -0.2: the probes reach both. */
    @Test
    void onASlopePolylineNodesTakeTheCloudPointNearestTheirProbe() throws Exception {
        // A 0.1 m grid over x 0 to 8 and y -1 to 1 with z = y + 0.5 for j > -2 and z = y - 0.5
        // below, so at y 0 the height is 0.5 and the lower band begins at y -0.2.
        for (int i = 0; i <= 80; i++) {
            for (int j = -10; j <= 10; j++) {
                XStreamEngineBridge.INSTANCE.points.add(v(i / 10.0, j / 10.0, j / 10.0 + (j > -2 ? 0.5 : -0.5)));
            }
        }
        select(MeasureTool.class, 0, 0, 8, 0);
        choose(MeasureTool.class, "Polyline", "4");
        List<Vec4> nodes = generated();
        assertEquals(5, nodes.size());
        for (int i = 0; i < 5; i++) {
            // Each node must lie within 1e-9 of (2i, 0, 0.5), the upper-surface point at y 0, and
            // not on a point of the lower band.
            assertEquals(0, nodes.get(i).distanceTo3(v(2 * i, 0, 0.5)), 1e-9, nodes.toString());
        }
    }

    @Test
    void widthBecomesAPolylineFromItsMidpointToItsSnappedPoint() throws Exception {
        // Clicks at (0,0), (4,0) and (7,3) give a width from the midpoint (2,0) to the snapped
        // point (2,3); two components add one node halfway, at (2,1.5).
        select(WidthTool.class, 0, 0, 4, 0, 7, 3);
        choose(WidthTool.class, "Polyline", "2");
        assertEquals(List.of(v(2, 0, 0), v(2, 1.5, 0), v(2, 3, 0)), generated());
    }

    @Test
    void noPolylineIsOfferedWhenASelectedObjectCannotBeSegmented() throws Exception {
        select(MeasureTool.class, 0, 0, 8, 0);
        select(WidthTool.class, 0, 2, 4, 2, 7, 5);
        select(PinTool.class, 1, 4);
        // A distance, a width and a pin are selected together; the pin cannot be segmented and the
        // mix is not two distances, so the menu is expected to be empty.
        assertEquals(0, tool(MeasureTool.class).getContextualItems(new ArrayList<>(DataObject.getSelectedObjects())).length);
    }

    @Test
    void anUnreadableCountGivesTenComponentsAndCancelGivesNone() throws Exception {
        select(MeasureTool.class, 0, 0, 8, 0);
        choose(MeasureTool.class, "Polyline", null);
        // The null answer cancels; the 200 ms wait gives a polyline time to appear before the
        // check that none did.
        Thread.sleep(200);
        assertTrue(objects().stream().noneMatch(o -> o instanceof PolylineObject));
        // "many" is not a number, so the count is expected to fall back to 10 components, which is
        // 11 nodes.
        choose(MeasureTool.class, "Polyline", "many");
        assertEquals(11, generated().size());
    }
}
