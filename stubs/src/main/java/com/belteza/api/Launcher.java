/*
 * Stand-in for the point-cloud viewer (not available): starts the measuring plug-in in an embedded
 * OSGi framework and shows its view, the object list, the property sheet and the menus.
 */
package com.belteza.api;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.openVR.OpenVRRenderer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.measuring.Activator;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.util.FPSAnimator;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class Launcher {

    private static final DefaultListModel<DataObject> loaded = new DefaultListModel<>();
    private static final List<DataObjectHandlerInterface> tools = new ArrayList<>();

    /** Starts the plug-in and shows the viewer's frame; the argument names an XYZ cloud. */
    public static void main(String[] args) throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Felix felix = new Felix(config);
        felix.start();
        BundleContext context = felix.getBundleContext();
        Activator activator = new Activator();
        activator.start(context);
        Api.fireStartup();
        List<ServiceReference<DataObjectHandlerInterface>> references
                = new ArrayList<>(context.getServiceReferences(DataObjectHandlerInterface.class, null));
        references.sort(Collections.reverseOrder());
        for (ServiceReference<DataObjectHandlerInterface> reference : references) {
            tools.add(context.getService(reference));
        }
        new ServiceTracker<DataObject, DataObject>(context, DataObject.class, null) {
            public DataObject addingService(ServiceReference<DataObject> reference) {
                DataObject object = super.addingService(reference);
                SwingUtilities.invokeLater(() -> loaded.addElement(object));
                return object;
            }

            public void removedService(ServiceReference<DataObject> reference, DataObject object) {
                SwingUtilities.invokeLater(() -> loaded.removeElement(object));
                super.removedService(reference, object);
            }
        }.open();
        if (args.length > 0) {
            XStreamEngineBridge.INSTANCE.load(Paths.get(args[0]));
            fitView();
        }
        SwingUtilities.invokeLater(() -> show(felix, activator));
    }

    /** Centres the view on the cloud, the eye 10 m above its top. */
    private static void fitView() {
        List<Vec4> points = XStreamEngineBridge.INSTANCE.points;
        Vec4 min = points.get(0), max = points.get(0);
        for (Vec4 p : points) {
            min = new Vec4(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
            max = new Vec4(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
        }
        RenderSettings.camera.eye = new Vec4((min.x + max.x) / 2, (min.y + max.y) / 2, max.z + 10);
        RenderSettings.scale = 0.8 * Math.min(800 / Math.max(max.x - min.x, 1e-3), 600 / Math.max(max.y - min.y, 1e-3));
    }

    private static void show(Felix felix, Activator activator) {
        JFrame frame = new JFrame("Measuring");
        LayoutHelper.mainFrame = frame;
        GLJPanel view = (GLJPanel) RenderSettings.getRenderingComponent();
        view.setPreferredSize(new Dimension(800, 600));
        JList<DataObject> list = new JList<>(loaded);
        JPanel sheet = new JPanel(new BorderLayout());
        list.addListSelectionListener(e -> {
            List<DataObject> selected = DataObject.getSelectedObjects();
            selected.clear();
            selected.addAll(list.getSelectedValuesList());
            sheet.removeAll();
            if (!selected.isEmpty()) {
                selected.get(0).updatePropertySheet();
                sheet.add(selected.get(0).getEditor());
            }
            sheet.revalidate();
            sheet.repaint();
        });
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                    list.getSelectedValue().goTo();
                }
            }

            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            public void mouseReleased(MouseEvent e) {
                popup(e);
            }

            private void popup(MouseEvent e) {
                List<DataObject> selected = DataObject.getSelectedObjects();
                if (!e.isPopupTrigger() || selected.isEmpty()) {
                    return;
                }
                JPopupMenu menu = new JPopupMenu();
                for (DataObjectHandlerInterface tool : tools) {
                    if (tool.supports(selected.get(0))) {
                        for (JMenuItem item : tool.getContextualItems(new ArrayList<>(selected))) {
                            menu.add(item);
                        }
                        break;
                    }
                }
                menu.show(list, e.getX(), e.getY());
            }
        });

        JMenuBar bar = new JMenuBar();
        JMenu create = bar.add(new JMenu("Create"));
        for (DataObjectHandlerInterface tool : tools) {
            item(create, tool.getName(), e -> tool.createObject(null, null));
        }
        JMenu settings = bar.add(new JMenu("Settings"));
        SystemSettings.attributeActions.forEach((name, listener) -> item(settings, name, listener));
        JCheckBoxMenuItem metric = new JCheckBoxMenuItem("Metric units", SystemSettings.isMetric());
        metric.addActionListener(e -> SystemSettings.setAttribute(SystemSettings.class, "metric", "" + metric.isSelected()));
        settings.add(metric);
        JMenu file = bar.add(new JMenu("File"));
        item(file, "Save", e -> withFile(frame, true, f -> save(f)));
        item(file, "Open", e -> withFile(frame, false, f -> open(f)));
        item(file, "Export", e -> withFile(frame, true, f -> export(f)));
        JMenu edit = bar.add(new JMenu("Edit"));
        item(edit, "Undo", e -> {
            if (!DataObject.getSelectedObjects().isEmpty()) {
                DataObject.getSelectedObjects().get(0).undo();
            }
        });
        JMenu vr = bar.add(new JMenu("VR"));
        item(vr, "Trigger", e -> OpenVRRenderer.trigger = 1).setAccelerator(KeyStroke.getKeyStroke("ctrl 1"));
        item(vr, "Trigger, second controller", e -> OpenVRRenderer.trigger = 2)
                .setAccelerator(KeyStroke.getKeyStroke("ctrl 2"));
        frame.setJMenuBar(bar);

        JSplitPane side = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(list), sheet);
        side.setPreferredSize(new Dimension(300, 600));
        frame.add(view, BorderLayout.CENTER);
        frame.add(side, BorderLayout.EAST);
        FPSAnimator animator = new FPSAnimator(view, 30);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                animator.stop();
                try {
                    activator.stop(felix.getBundleContext());
                    felix.stop();
                    felix.waitForStop(5000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                System.exit(0);
            }
        });
        frame.pack();
        frame.setVisible(true);
        animator.start();
        view.requestFocusInWindow();
    }

    private static JMenuItem item(JMenu menu, String name, ActionListener listener) {
        JMenuItem item = menu.add(new JMenuItem(name));
        item.addActionListener(listener);
        return item;
    }

    private interface FileAction {
        void run(File file) throws Exception;
    }

    private static void withFile(Component parent, boolean saving, FileAction action) {
        JFileChooser chooser = new JFileChooser(".");
        int answer = saving ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
        if (answer == JFileChooser.APPROVE_OPTION) {
            try {
                action.run(chooser.getSelectedFile());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /** Every object's node in one XML file: its tag under its number, its properties under number.key. */
    private static void save(File file) throws Exception {
        Properties all = new Properties();
        for (int i = 0; i < loaded.size(); i++) {
            DBNode node = loaded.get(i).toDBNode();
            all.setProperty("" + i, node.getTagID());
            for (String key : node.properties.stringPropertyNames()) {
                all.setProperty(i + "." + key, node.getProperty(key));
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            all.storeToXML(out, null);
        }
    }

    /** Hands each saved node to the tools until one makes an object of it. */
    private static void open(File file) throws Exception {
        Properties all = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            all.loadFromXML(in);
        }
        for (int i = 0; all.getProperty("" + i) != null; i++) {
            DBNode node = new DBNode();
            node.setTagID(all.getProperty("" + i));
            String prefix = i + ".";
            for (String key : all.stringPropertyNames()) {
                if (key.startsWith(prefix)) {
                    node.setProperty(key.substring(prefix.length()), all.getProperty(key));
                }
            }
            for (DataObjectHandlerInterface tool : tools) {
                if (tool.createObjectDBNode(node) != null) {
                    break;
                }
            }
        }
    }

    /** Each exported point as a line: name, x, y and z. */
    private static void export(File file) throws Exception {
        try (PrintWriter out = new PrintWriter(file)) {
            for (int i = 0; i < loaded.size(); i++) {
                loaded.get(i).export((name, points) -> {
                    for (Vec4 p : points) {
                        out.println(name + "\t" + p.x + "\t" + p.y + "\t" + p.z);
                    }
                });
            }
        }
    }
}
