/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.data;

import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.jogamp.opengl.GL2;
import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Vec4;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.osgi.framework.BundleContext;

/** Base of every object in the viewer's data tree. */
public abstract class DataObject {

    /** The viewer's current selection, lead object first. */
    protected static final List<DataObject> selectedObjects = new ArrayList<>();
    protected final BundleContext context;
    protected final ImageIcon icon;
    protected String name = "";
    protected PropertySheetPanel sheet = new PropertySheetPanel();
    protected Object renderingListener;
    private final boolean[] flags;
    private Vec4 location = Vec4.ZERO;
    private boolean enabled = true;
    private boolean historyTracking = false;
    private final Deque<DBNode> history = new ArrayDeque<>();

    /**
     * @param flags the first one says whether the position may be edited
     */
    public DataObject(BundleContext context, ImageIcon icon, boolean... flags) {
        this.context = context;
        this.icon = icon;
        this.flags = flags;
    }

    public static List<DataObject> getSelectedObjects() {
        return selectedObjects;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public Vec4 getLocationAsVec4() {
        return location;
    }

    public void setLocationAsVec4(Vec4 location) {
        this.location = location;
    }

    /** Latitude and longitude degrees carry y and x. */
    public void setLocationAsPosition(Position position) {
        location = new Vec4(position.getLongitude().degrees, position.getLatitude().degrees, position.getElevation());
    }

    public void firePropertyChanged() {
        LayoutHelper.forceRedraw();
    }

    public void enableHistoryTracking(boolean tracking) {
        historyTracking = tracking;
    }

    public void historySnapshot() {
        if (historyTracking) {
            history.add(toDBNode());
        }
    }

    /** Edit &gt; Undo: back to the last snapshot. */
    public void undo() {
        if (!history.isEmpty()) {
            fromDBNode(history.removeLast());
            updatePropertySheet();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void preRender(GL2 gl) {
    }

    public void postRender(GL2 gl) {
    }

    public boolean isPositionEditable() {
        return flags.length > 0 && flags[0];
    }

    public boolean getClipSafe() {
        return false;
    }

    public double getDiameter() {
        return 0;
    }

    /** Centres the view on the location. */
    public void goTo() {
        RenderSettings.camera.eye = new Vec4(location.x, location.y, RenderSettings.camera.eye.z);
        LayoutHelper.forceRedraw();
    }

    public DBNode toDBNode() {
        DBNode node = new DBNode();
        node.setTagID("DataObject");
        node.setProperty("Name", name);
        node.setProperty("Location_X", "" + location.x);
        node.setProperty("Location_Y", "" + location.y);
        node.setProperty("Location_Z", "" + location.z);
        return node;
    }

    public void fromDBNode(DBNode node) {
        name = node.getProperty("Name");
        location = new Vec4(Double.parseDouble(node.getProperty("Location_X")),
                Double.parseDouble(node.getProperty("Location_Y")), Double.parseDouble(node.getProperty("Location_Z")));
    }

    public JPanel getEditor() {
        return sheet;
    }

    public void updatePropertySheet() {
        sheet.readFromObject(this);
    }

    /** True for the lead selected object while several are selected. */
    public boolean getNotifySelectedPeers() {
        return selectedObjects.size() > 1 && selectedObjects.get(0) == this;
    }

    public void close() {
    }

    protected void populateBeanInfo(BaseBeanInfo info) {
        info.addProperty("name");
    }

    public void export(OutputWriter writer) {
    }
}
