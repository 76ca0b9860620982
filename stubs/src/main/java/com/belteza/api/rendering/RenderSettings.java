/* Stand-in for the point-cloud viewer's renderer (not available): a plain top-down view. */
package com.belteza.api.rendering;

import com.belteza.api.rendering.openVR.OpenVRRenderer;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLJPanel;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * The view: an orthographic look down on the x-y plane, z up, in metres, at a scale in pixels
 * per metre, centred under the camera's eye. Vertices reach GL relative to the eye point.
 */
public class RenderSettings {

    public static class Camera {
        public Vec4 eye = new Vec4(0, 0, 100);

        public Vec4 getRotateUpVector() {
            return Vec4.UNIT_Z;
        }
    }

    public static final Camera camera = new Camera();
    public static int[] viewport = {0, 0, 800, 600};
    /** Pixels per metre. */
    public static double scale = 20;
    /** The mouse on the view, in the component's coordinates. */
    public static int mouseX, mouseY;
    private static final List<BeltezaRenderLayer> layers = new CopyOnWriteArrayList<>();
    private static GLJPanel view;

    public static synchronized Component getRenderingComponent() {
        if (view == null) {
            view = new GLJPanel(new GLCapabilities(GLProfile.get(GLProfile.GL2)));
            view.setFocusable(true);
            MouseAdapter tracker = new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    view.requestFocusInWindow();
                }

                public void mouseReleased(MouseEvent e) {
                    BeltezaPickUtil.dragging = false;
                }

                public void mouseMoved(MouseEvent e) {
                    mouseX = e.getX();
                    mouseY = e.getY();
                    BeltezaPickUtil.dragging = false;
                }

                public void mouseDragged(MouseEvent e) {
                    mouseX = e.getX();
                    mouseY = e.getY();
                    BeltezaPickUtil.dragging = SwingUtilities.isLeftMouseButton(e);
                }
            };
            view.addMouseListener(tracker);
            view.addMouseMotionListener(tracker);
            view.addGLEventListener(new GLEventListener() {
                public void init(GLAutoDrawable drawable) {
                }

                public void dispose(GLAutoDrawable drawable) {
                }

                public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
                    viewport = new int[]{0, 0, width, height};
                }

                public void display(GLAutoDrawable drawable) {
                    render(drawable.getGL().getGL2());
                }
            });
        }
        return view;
    }

    /** One frame: the pick pass, then the cloud and every layer. */
    private static void render(GL2 gl) {
        OpenVRRenderer.reportControllers();
        Vec4 eye = camera.eye;
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadMatrixd(getProjectionMatrix(), 0);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadMatrixd(getModelViewMatrix(true), 0);
        gl.glDisable(GL2.GL_DITHER);
        gl.glClearColor(0, 0, 0, 1);
        gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
        BeltezaPickUtil.pickList.clear();
        BeltezaPickUtil.picking = true;
        for (BeltezaRenderLayer layer : layers) {
            layer.render(gl, eye, true);
        }
        BeltezaPickUtil.picking = false;
        if (!BeltezaPickUtil.dragging) {
            ByteBuffer pixel = Buffers.newDirectByteBuffer(4);
            gl.glReadPixels(mouseX, viewport[3] - mouseY, 1, 1, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, pixel);
            BeltezaPickUtil.pickedObject = BeltezaPickUtil.pickList.get(new Color(pixel.get(0) & 255,
                    pixel.get(1) & 255, pixel.get(2) & 255).getRGB());
        }
        gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
        gl.glEnable(GL2.GL_DEPTH_TEST);
        gl.glPointSize(3);
        gl.glColor3f(0.8f, 0.8f, 0.8f);
        gl.glBegin(GL2.GL_POINTS);
        for (Vec4 p : XStreamEngineBridge.INSTANCE.points) {
            gl.glVertex3d(p.x - eye.x, p.y - eye.y, p.z - eye.z);
        }
        gl.glEnd();
        for (BeltezaRenderLayer layer : layers) {
            layer.render(gl, eye, false);
        }
    }

    public static void addRenderLayer(BeltezaRenderLayer layer) {
        layers.add(layer);
    }

    public static void addMouseListener(MouseListener listener) {
        getRenderingComponent().addMouseListener(listener);
    }

    public static void removeMouseListener(MouseListener listener) {
        getRenderingComponent().removeMouseListener(listener);
    }

    public static void addMouseMotionListener(MouseMotionListener listener) {
        getRenderingComponent().addMouseMotionListener(listener);
    }

    public static void removeMouseMotionListener(MouseMotionListener listener) {
        getRenderingComponent().removeMouseMotionListener(listener);
    }

    public static void removeRenderListener(Object listener) {
    }

    public static float getRenderScale() {
        return 1;
    }

    public static float getLineWidth(float width) {
        return width * getRenderScale();
    }

    /** Column-major; relative to the eye it is the identity, else it moves the eye to the origin. */
    public static double[] getModelViewMatrix(boolean eyeRelative) {
        Vec4 eye = eyeRelative ? Vec4.ZERO : camera.eye;
        return new double[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, -eye.x, -eye.y, -eye.z, 1};
    }

    /** Orthographic, scale pixels per metre, 10 km deep either side of the eye. */
    public static double[] getProjectionMatrix() {
        return new double[]{2 * scale / viewport[2], 0, 0, 0, 0, 2 * scale / viewport[3], 0, 0,
            0, 0, -1e-4, 0, 0, 0, 0, 1};
    }

    /** Window coordinates of a world point, origin bottom left. */
    public static Vec4 project(Vec4 p, double[] mv, double[] proj, int[] vp) {
        double[] eye = multiply(mv, new double[]{p.x, p.y, p.z, 1});
        double[] clip = multiply(proj, eye);
        return new Vec4(vp[0] + vp[2] * (clip[0] / clip[3] + 1) / 2, vp[1] + vp[3] * (clip[1] / clip[3] + 1) / 2,
                (clip[2] / clip[3] + 1) / 2);
    }

    private static double[] multiply(double[] m, double[] v) {
        double[] r = new double[4];
        for (int i = 0; i < 4; i++) {
            r[i] = m[i] * v[0] + m[4 + i] * v[1] + m[8 + i] * v[2] + m[12 + i] * v[3];
        }
        return r;
    }
}
