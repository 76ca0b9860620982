/*
 * Checks the precision and unit settings. choose runs a Settings action, looked up by its name,
 * with its dialog answered; placeLengths and placeAngle lay down measurements whose values need
 * rounding, and the tests compare the drawn labels. clear resets the static precision to 4 and the
 * units to metric before Host's clear, because these settings are shared and would otherwise carry
 * into other test classes.
 */
package com.belteza.measuring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.Api;
import com.belteza.api.SystemSettings;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.measuring.angle.AngleTool;
import com.belteza.measuring.length.MeasureTool;
import com.belteza.measuring.pin.PinTool;
import com.belteza.measuring.plumbline.PlumbLineTool;
import com.belteza.measuring.polyline.PolylineTool;
import com.belteza.measuring.width.WidthTool;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SettingsTest extends Host {

    @AfterEach
    @Override
    void clear() throws Exception {
        // 4 is the number of digits the other tests' labels expect, such as 8.9443 m.
        MeasureTool.MEASUREMENT_PRECISION = 4;
        SystemSettings.setAttribute(SystemSettings.class, "metric", "true");
        super.clear();
    }

    /** Chooses in the Settings menu item as the launcher does. */
    private static void choose(String item, String answer) throws Exception {
        CompletableFuture<Object> answered = answer(answer);
        SwingUtilities.invokeAndWait(() -> SystemSettings.attributeActions.get(item).actionPerformed(null));
        answered.get();
    }

    /** A distance of 1.4142, a pin at x 1.2346, a plumb line of 3.1416, a polyline of 2.2361, a width of 2.7183. */
    private static void placeLengths() throws Exception {
        // The plumb line drops from z 3.14159 at (8,0) to the empty spot (9,0), giving 3.1416 m;
        // the polyline from (0,0) to (2,1) is sqrt 5, about 2.2361 m.
        XStreamEngineBridge.INSTANCE.points.addAll(List.of(v(1.23456, -3, 0), v(8, 0, 3.14159), v(5, 2.71828, 0)));
        create(tool(MeasureTool.class), "d");
        click(0, 0);
        click(1, 1);
        create(tool(PinTool.class), "p");
        click(1.23456, -3);
        create(tool(PlumbLineTool.class), "pl");
        click(8, 0);
        click(9, 0);
        create(tool(PolylineTool.class), "l");
        click(0, 0);
        click(2, 1);
        escape();
        create(tool(WidthTool.class), "w");
        click(0, 0);
        click(2, 0);
        click(5, 2.71828);
    }

    private static void placeAngle() throws Exception {
        create(tool(AngleTool.class), "a");
        click(1, 0);
        click(0, 0);
        // Arms to (1,0) and (2,3) from the origin are atan(3/2), about 56.31° apart, which shows
        // as 56 at precision 0.
        click(2, 3);
    }

    @Test
    void aChosenPrecisionRelabelsTheLoadedMeasurementsAndCancelKeepsIt() throws Exception {
        placeLengths();
        placeAngle();
        choose("Measurement precision", "1");
        choose("Angle precision", "0");
        assertTrue(labels().containsAll(List.of("1.4 m", "X: 1.2", "3.1 m", "2.2 m", "2.7 m", "56\u00b0")));
        assertEquals("1", SystemSettings.getAttribute(MeasureTool.class, "precision"));
        assertEquals("0", SystemSettings.getAttribute(AngleTool.class, "precision"));
        // Cancel keeps precision 1, so the distance still reads 1.4 m.
        choose("Measurement precision", null);
        assertTrue(labels().contains("1.4 m"));
    }

    @Test
    void theStoredPrecisionsAreTakenAtStartup() throws Exception {
        SystemSettings.setAttribute(MeasureTool.class, "precision", "1");
        SystemSettings.setAttribute(AngleTool.class, "precision", "0");
        // fireStartup makes the tools read the stored precisions as they do at launch.
        Api.fireStartup();
        placeLengths();
        placeAngle();
        assertTrue(labels().containsAll(List.of("1.4 m", "X: 1.2", "3.1 m", "2.2 m", "2.7 m", "56\u00b0")));
    }

    @Test
    void lengthsAreInFeetWhenTheUnitsAreNotMetric() throws Exception {
        // 3.048 m is exactly 10 ft.
        XStreamEngineBridge.INSTANCE.points.addAll(List.of(v(0, 0, 0), v(3.048, 0, 0)));
        SystemSettings.setAttribute(SystemSettings.class, "metric", "false");
        create(tool(MeasureTool.class), "d");
        click(0, 0);
        click(3.048, 0);
        assertTrue(labels().contains("10 ft"));
    }
}
