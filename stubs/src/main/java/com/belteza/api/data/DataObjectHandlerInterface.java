/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.data;

import com.belteza.api.data.management.DBNode;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JMenuItem;

/** What the viewer calls on the registered tools. */
public interface DataObjectHandlerInterface {

    String getName();

    void createObject(File[] files, Vec4 position);

    DataObject createObjectDBNode(DBNode node);

    boolean supports(DataObject object);

    JMenuItem[] getContextualItems(ArrayList<DataObject> objects);

    boolean allowStandAlone();
}
