/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.data;

import gov.nasa.worldwind.geom.Vec4;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/** Base of a tool: keeps the objects it loaded with their service registrations. */
public abstract class DataObjectHandler implements DataObjectHandlerInterface {

    protected static final List<DataObject> selectedObjects = DataObject.selectedObjects;
    protected final BundleContext context;
    protected String name;
    protected String englishName;
    protected String groupName;
    protected ImageIcon icon;
    protected ImageIcon groupIcon;
    protected final Map<DataObject, ServiceRegistration<?>> objects = new HashMap<>();

    public DataObjectHandler(BundleContext context) {
        this.context = context;
    }

    public void open() {
    }

    /** Unloads every object of this tool. */
    public void close() {
        for (DataObject object : getAllLoadedObjects()) {
            unload(object);
        }
    }

    @Override
    public void createObject(File[] files, Vec4 position) {
        loadData(files, position);
    }

    protected abstract void loadData(File[] files, Vec4 selectedPosition);

    public void unload(DataObject object) {
        ServiceRegistration<?> registration = objects.remove(object);
        if (registration != null) {
            registration.unregister();
        }
        object.close();
    }

    public List<DataObject> getAllLoadedObjects() {
        return new ArrayList<>(objects.keySet());
    }

    @Override
    public JMenuItem[] getContextualItems(ArrayList<DataObject> objects) {
        return new JMenuItem[0];
    }

    public ImageIcon getIcon() {
        return icon;
    }

    @Override
    public String getName() {
        return name;
    }
}
