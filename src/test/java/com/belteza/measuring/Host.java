/*
 * Starts one Felix framework, the plug-in's Activator and the rendering view in a frame once per
 * JVM, and gives the tests helpers that drive them as a user would: mouse and key events sent on
 * the Swing thread, dialogs answered from a polling thread, and frames rendered on demand to
 * collect labels. The static context, activator and view are shared by every test class. clear
 * runs after every test to unload all objects, empty the selection and the cloud and reset the
 * eye, so each test starts from the same state. Mouse helpers take positions in metres and convert
 * them using the current eye.
 */
package com.belteza.measuring;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandler;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.gl.GLUtil;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.jogamp.opengl.awt.GLJPanel;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * Joins the plug-in to the stand-in host as the launcher does: a real Felix framework, the
 * Activator, and the view in a frame; the tests share them. The view shows 20 pixels a metre;
 * mouse positions are in metres.
 */
abstract class Host {

    /**
     * Set once by start; a non-null value means the framework is already running.
     */
    static BundleContext context;
    static Activator activator;
    private static GLJPanel view;

    @BeforeAll
    static synchronized void start() throws Exception {
        // @BeforeAll runs for every test class, so this synchronized check keeps a single
        // framework and frame.
        if (context != null) {
            return;
        }
        // Deletes the settings file named by a system property so settings stored in earlier runs
        // cannot leak in; if the property is unset, Paths.get gets null and start fails.
        Files.deleteIfExists(Paths.get(System.getProperty("belteza.settings")));
        Map<String, Object> config = new HashMap<>();
        // A fresh temporary storage directory keeps the bundle cache of earlier runs out.
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        Felix felix = new Felix(config);
        felix.start();
        context = felix.getBundleContext();
        // The Activator is started directly on the framework's own context and is not installed as
        // a bundle.
        activator = new Activator();
        activator.start(context);
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            view = (GLJPanel) RenderSettings.getRenderingComponent();
            // An 800 by 600 view puts the eye at pixel (400, 300), the origin that mouse converts
            // from.
            view.setPreferredSize(new Dimension(800, 600));
            frame.add(view);
            frame.pack();
            frame.setVisible(true);
        });
    }

    /**
     * Returns the first registered handler service that is an instance of type; the error names
     * the class when none is.
     */
    static <T> T tool(Class<T> type) throws Exception {
        for (ServiceReference<DataObjectHandlerInterface> reference
                : context.getServiceReferences(DataObjectHandlerInterface.class, null)) {
            if (type.isInstance(context.getService(reference))) {
                return type.cast(context.getService(reference));
            }
        }
        throw new AssertionError(type);
    }

    /** Unloads every object, empties the selection and the cloud and centres the view again. */
    @AfterEach
    void clear() throws Exception {
        // The eye is reset along with the selection, so the next test's metre positions map from
        // (0,0).
        DataObject.getSelectedObjects().clear();
        RenderSettings.camera.eye = v(0, 0, 100);
        for (ServiceReference<DataObjectHandlerInterface> reference
                : context.getServiceReferences(DataObjectHandlerInterface.class, null)) {
            ((DataObjectHandler) context.getService(reference)).close();
        }
        XStreamEngineBridge.INSTANCE.points.clear();
    }

    /**
     * ESCAPE is routed through the focus manager on the Swing thread, the way a key press reaches
     * listeners.
     */
    static void escape() throws Exception {
        SwingUtilities.invokeAndWait(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(
                new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE,
                        KeyEvent.CHAR_UNDEFINED)));
    }

    static List<DataObject> objects() throws Exception {
        List<DataObject> objects = new ArrayList<>();
        ServiceReference<?>[] references = context.getAllServiceReferences(DataObject.class.getName(), null);
        // getAllServiceReferences gives null rather than an empty array when nothing is
        // registered, hence the null guard.
        for (int i = 0; references != null && i < references.length; i++) {
            objects.add((DataObject) context.getService(references[i]));
        }
        return objects;
    }

    /** The labels of one frame. */
    static List<String> labels() {
        // The list is cleared first so it holds only this frame's labels, and a copy is returned
        // so later frames do not change it.
        GLUtil.texts.clear();
        view.display();
        return new ArrayList<>(GLUtil.texts);
    }

    static void move(double x, double y) throws Exception {
        mouse(MouseEvent.MOUSE_MOVED, x, y, 0, 0);
    }

    static void click(double x, double y) throws Exception {
        move(x, y);
        mouse(MouseEvent.MOUSE_CLICKED, x, y, MouseEvent.BUTTON1, 0);
    }

    /** Presses on (x, y), drags to (toX, toY) over a few frames and lets go. */
    static void drag(double x, double y, double toX, double toY) throws Exception {
        move(x, y);
        // A frame is drawn at the start point before the press, and the drag moves in thirds with
        // a frame after each: (4,0) to (4,3) passes (4,1) and (4,2).
        view.display();
        mouse(MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK);
        for (int i = 1; i <= 3; i++) {
            mouse(MouseEvent.MOUSE_DRAGGED, x + (toX - x) * i / 3, y + (toY - y) * i / 3, 0,
                    InputEvent.BUTTON1_DOWN_MASK);
            view.display();
        }
        mouse(MouseEvent.MOUSE_RELEASED, toX, toY, MouseEvent.BUTTON1, 0);
        view.display();
    }

    static void mouse(int id, double x, double y, int button, int modifiers) throws Exception {
        Vec4 eye = RenderSettings.camera.eye;
        // Metres become pixels at 20 a metre around the centre (400, 300), with y flipped: with
        // the eye at (0,0), the point (3,4) maps to pixel (460, 220).
        SwingUtilities.invokeAndWait(() -> view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(),
                modifiers, (int) Math.round(400 + 20 * (x - eye.x)), (int) Math.round(300 - 20 * (y - eye.y)), 1,
                false, button)));
    }

    /**
     * Answers the next option pane with value (null cancels it); gives the message it showed.
     */
    static CompletableFuture<Object> answer(Object value) {
        CompletableFuture<Object> message = new CompletableFuture<>();
        new Thread(() -> {
            // Polls every 20 ms for a showing JDialog, treats its first content component as the
            // JOptionPane and completes with that pane's message; the loop ends once the future is
            // done.
            while (!message.isDone()) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                        message.complete(pane.getMessage());
                        // The answer is set on the Swing thread: null picks CANCEL, and any other
                        // value is entered as the input and confirmed with OK.
                        SwingUtilities.invokeLater(() -> {
                            if (value != null) {
                                pane.setInputValue(value);
                            }
                            pane.setValue(value == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
                        });
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupt stops the polling, leaving the future incomplete.
                    return;
                }
            }
        }).start();
        return message;
    }

    /** Runs a tool's creation as its menu item does, naming the object. */
    static void create(DataObjectHandlerInterface tool, String name) throws Exception {
        // The answerer starts before createObject opens the name dialog; get waits until that
        // dialog has been seen and never returns if none shows.
        CompletableFuture<Object> answered = answer(name);
        SwingUtilities.invokeAndWait(() -> tool.createObject(null, null));
        answered.get();
    }

    static Vec4 v(double x, double y, double z) {
        return new Vec4(x, y, z);
    }
}
