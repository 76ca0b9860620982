/*
 * A render layer that tracks every DataObject service and keeps those that are
 * MeasurementRenderable. It draws each of them every frame as smoothed points without depth
 * testing. Tracker callbacks fill and empty the shared list, render reads it under its lock, and
 * GL defaults are restored afterwards.
 */
package com.belteza.measuring;

import com.jogamp.opengl.GL2;
import com.belteza.api.data.DataObject;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaRenderLayer;

import gov.nasa.worldwind.geom.Vec4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * 
 * 
 * Render layer to render all renderable objects for measuring like measurements
 * and plumb lines.
 * 
 *
 */
public class MeasurementRenderLayer extends BeltezaRenderLayer
{
    // <editor-fold desc="Render Layer">
    private final ServiceTracker objectTracker;
    /**
     * Filled and emptied only by the tracker callbacks below, which may run on other threads than
     * render, so render holds the list's lock while it draws.
     */
    private final List<MeasurementRenderable> renderables = Collections.synchronizedList(new ArrayList<MeasurementRenderable>());
    
    public MeasurementRenderLayer(final BundleContext context)
    {
        super(4, false, true);
        setName("Measurement Layer");
        objectTracker = new ServiceTracker(context, DataObject.class.getName(), new ServiceTrackerCustomizer(){

            @Override
            public Object addingService(ServiceReference sr) {
                // The service is fetched only to test its type and released at once. Returning the
                // object, never null, keeps the tracker following it so that removedService is
                // called later.
                DataObject obj = (DataObject) context.getService(sr);
                if(obj instanceof MeasurementRenderable) renderables.add((MeasurementRenderable)obj);
                context.ungetService(sr);
                return obj;
            }

            @Override
            public void modifiedService(ServiceReference sr, Object t) {
            }

            @Override
            public void removedService(ServiceReference sr, Object t) {
                DataObject obj = (DataObject) context.getService(sr);
                if(obj instanceof MeasurementRenderable) renderables.remove(obj);
                context.ungetService(sr);
            }
            
        });
        // Opening the tracker also sends already registered objects through addingService.
        objectTracker.open();
    }
 
    @Override
    public void render(GL2 gl, Vec4 eyePoint, boolean picking)
    {
        try{
    	synchronized (renderables) {
    	// GL state is set again before each renderable, so each one starts with depth test off, no
    	// depth writes and smoothed points sized by the render scale, whatever the previous one
    	// changed.
    	for (int i = 0; i < renderables.size(); i++) {
    		gl.glDisable(GL2.GL_DEPTH_TEST);
    		gl.glDepthMask(false);
    		gl.glPointSize(5 * RenderSettings.getRenderScale());
    		gl.glEnable(GL2.GL_POINT_SMOOTH);
    		renderables.get(i).render(gl, eyePoint, picking);
    	}
    	}
        }
        finally{
        	// Runs even if a renderable throws, so later layers get depth testing, depth writes,
        	// white colour and unsmoothed points back.
        	gl.glEnable(GL2.GL_DEPTH_TEST);
            gl.glDepthMask(true);
            gl.glColor3f(1.0f, 1.0f, 1.0f);
            gl.glDisable(GL2.GL_POINT_SMOOTH);
        }
    }
    // </editor-fold>
}
