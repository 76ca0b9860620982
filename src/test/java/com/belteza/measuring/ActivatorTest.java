/*
 * Checks the plug-in's lifecycle on the framework Host shares: start must register one handler
 * service for each of the six measuring tools, and stop must unload the objects those tools
 * loaded.
 */
package com.belteza.measuring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.measuring.pin.PinObject;
import com.belteza.measuring.pin.PinTool;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;

class ActivatorTest extends Host {

    @Test
    void startRegistersTheSixToolsAndStopUnloadsTheirObjects() throws Exception {
        Set<String> names = new TreeSet<>();
        for (ServiceReference<DataObjectHandlerInterface> reference
                : context.getServiceReferences(DataObjectHandlerInterface.class, null)) {
            names.add(context.getService(reference).getName());
        }
        assertEquals(Set.of("Angle", "Distance", "Pin", "Plumb line", "Polyline", "Width"), names);

        PinObject pin = new PinObject(context, "p", 2);
        // The pin's saved node is reloaded through PinTool, and that reloaded object is the one
        // checked before and after stop; the directly built pin is closed first.
        DataObject loaded = tool(PinTool.class).createObjectDBNode(pin.toDBNode());
        pin.close();
        assertTrue(objects().contains(loaded));
        activator.stop(context);
        assertFalse(objects().contains(loaded));
    }
}
