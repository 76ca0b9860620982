/*
 * Registers the measuring tools when the bundle starts and closes them when it stops, keeping each
 * in a static field. It also builds polylines from selected objects in a background process. For
 * each Segmentable object, evenly spaced nodes are placed between its two end points. When
 * point-cloud points lie near the segment, the inner nodes are snapped onto the cloud. The result
 * is stored through the polyline tool, so generatePolyLine needs start to have run first.
 */
package com.belteza.measuring;

import com.belteza.api.SystemSettings;
import com.belteza.api.BeltezaUtils;
import com.belteza.api.data.DataObject;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.helpers.LongRunningProcess;
import com.belteza.api.ui.helpers.LongRunningProcesses;
import com.belteza.api.xstreamengine.XStreamEngineBridge;
import com.belteza.measuring.angle.AngleTool;
import com.belteza.measuring.length.MeasureTool;
import com.belteza.measuring.pin.PinTool;
import com.belteza.measuring.plumbline.PlumbLineTool;
import com.belteza.measuring.polyline.PolylineObject;
import com.belteza.measuring.polyline.PolylineTool;
import com.belteza.measuring.width.WidthTool;

import gov.nasa.worldwind.geom.Line;
import gov.nasa.worldwind.geom.Plane;
import gov.nasa.worldwind.geom.Vec4;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public static final String LANGUAGE_FILE_NAME = "Measuring";
	
	/**
	 * Set by start and read by stop; polylineTool is also used by generatePolyLine to store its
	 * results.
	 */
	private static MeasureTool measurementTool;
	private static PlumbLineTool plumbLineTool;
	private static PolylineTool polylineTool;
	private static WidthTool widthTool;
	private static AngleTool angleTool;
	private static PinTool pinTool;
	
	/**
	 * Returns the point at percentage (0 to 100) along line. With plane and pointNormal, it probes
	 * the cloud along the normal and snaps to the hit nearest its probe. Without either of them, it
	 * returns the plain interpolated point.
	 */
	private static Vec4 getPointAt(Line line, Vec4 pointNormal, Plane plane, double searchDistance, double percentage){
		// findClosestPoint writes the hit's coordinates into the first three slots, and only those
		// are read.
		double[] position = new double[]{0.0, 0.0, 0.0, 9999.0};
		byte[] colour = new byte[4];
		
		// This plain interpolation is returned unchanged when no plane or normal is given or when
		// no probe hits the cloud.
		Vec4 result = line.getPointAt(percentage/100.0);
		
		if ((plane != null) && (pointNormal != null)){
			
			// Starts far larger than any expected gap, so the first hit always replaces it.
			double distance = 99999.0;
			Vec4 linePoint = line.getPointAt(percentage/100.0);
			
			// Probes from -searchDistance up to just below +searchDistance in tenths. For
			// searchDistance 1 that gives about twenty probes at -1, -0.9 … 0.9. A zero or
			// negative searchDistance skips the loop.
			for (double d = -searchDistance; d < searchDistance; d += searchDistance / 10.0){
				
				Vec4 probe = linePoint.add3(pointNormal.multiply3(d));
				// The probe is turned into a screen pixel, and findClosestPoint looks up the cloud
				// point at that pixel using the current matrices; -1 means no hit.
				Vec4 screenPoint = LocationHelper.project(probe);
				
				if(XStreamEngineBridge.INSTANCE.findClosestPoint(
						RenderSettings.getModelViewMatrix(false), 
						RenderSettings.getProjectionMatrix(), 
						RenderSettings.viewport,
						(int)screenPoint.x, 
						(int)screenPoint.y,
						position, colour) != -1){
					
					Vec4 presult = new Vec4(position[0], position[1], position[2]);
					
	                // Across all probes, keeps the hit lying closest to the probe that found it.
	                if (probe.distanceTo3(presult) < distance){
	                	distance = probe.distanceTo3(presult);
	                	
	                	result = new Vec4(position[0], position[1], position[2]);
	                	// Drops the hit onto the plane along the plane's normal, so every snapped
	                	// node lies in the plane through the segment.
	                	result = plane.intersect(Line.fromSegment(result, result.add3(plane.getNormal())));
	                }
	            }	
			}
		}
		
		return result;
	}
	
	/**
	 * sampleCount sets the spacing as 100/|sampleCount| percent. For 4 the step is 25, giving
	 * inner nodes at 25, 50 and 75 percent and five nodes in all; a sampleCount of 0 gives an
	 * infinite step and no inner nodes.
	 */
	public static void generatePolyLine(final BundleContext context, 
			final List<DataObject> selectedObjects, final double sampleCount){
		
		LongRunningProcess lrp = new LongRunningProcess(){
			public void run(){
				
				for (DataObject object: selectedObjects){
					if (object instanceof Segmentable) {
						
						// Falls back to 4 when unset; a value that is not an integer throws
						// NumberFormatException inside the process.
						String result = SystemSettings.getAttribute(MeasureTool.class, "precision");
						int measurementPrecision = 4;
						if(result != null)
							measurementPrecision = new Integer(result).intValue();
						
						PolylineObject po = new PolylineObject(
								context, 
								object.getName(), 
								measurementPrecision);
						po.endLine();

						List<MeasureNode> nodes = new ArrayList<MeasureNode>();
						// Only the first two points are used as start and end, so
						// getStartEndPoints must return at least two.
						for (Vec4 v: ((Segmentable)object).getStartEndPoints()){
							nodes.add(new MeasureNode(v, true));
						}
						
						Vec4 start = nodes.get(0).getPosition();
						Vec4 end = nodes.get(1).getPosition();
						
						double length = start.distanceTo3(end);
						// The midpoint and the two quarter points: start (0,0,0) and end (8,0,0)
						// give (4,0,0), (2,0,0) and (6,0,0).
						Vec4 midpoint = start.add3(end).divide3(2.0);
						
						Vec4 start2 = start.add3(midpoint).divide3(2.0);
						Vec4 end2 = end.add3(midpoint).divide3(2.0);
						
						// Clearing first makes the count below reflect only these five selections,
						// each passing a tenth of the segment length with its centre.
						XStreamEngineBridge.INSTANCE.clearSelectedPoints();
						XStreamEngineBridge.INSTANCE.selectPointsByVolume(
								new double[]{midpoint.x, midpoint.y, midpoint.z, length/10.0}, 4, false, false);
						XStreamEngineBridge.INSTANCE.selectPointsByVolume(
								new double[]{start.x, start.y, start.z, length/10.0}, 4, false, false);
						XStreamEngineBridge.INSTANCE.selectPointsByVolume(
								new double[]{end.x, end.y, end.z, length/10.0}, 4, false, false);
						XStreamEngineBridge.INSTANCE.selectPointsByVolume(
								new double[]{start2.x, start2.y, start2.z, length/10.0}, 4, false, false);
						XStreamEngineBridge.INSTANCE.selectPointsByVolume(
								new double[]{end2.x, end2.y, end2.z, length/10.0}, 4, false, false);
						
						int pointsSelected = (int) XStreamEngineBridge.INSTANCE.getSelectedPointsCount();
						
						double step = 100.0/Math.abs(sampleCount);				
						Line line = Line.fromSegment(start, end);
						
						if (pointsSelected != 0){

							// Buffers are sized per point as getSelectedPoints fills them; only
							// the positions are read.
							double[] positions = new double[3 * (pointsSelected)]; // Point cloud coordinates.
							byte[] colours = new byte[5 * (pointsSelected)]; // Point cloud colours.
							float[] gaussian = new float[56 * (pointsSelected)]; // Gaussian metadata.
							
							XStreamEngineBridge.INSTANCE.getSelectedPoints(positions, colours, gaussian, 0L, pointsSelected);
							// Clears again so this selection does not remain after the points are
							// copied.
							XStreamEngineBridge.INSTANCE.clearSelectedPoints();
							
							List<Vec4> pointList = new ArrayList<Vec4>();
							for (int i = 0; i < pointsSelected; i++){
								pointList.add(new Vec4(positions[3 * i + 0], positions[3 * i + 1], positions[3 * i + 2]));
							}
							
							// The normal of a plane fitted to the gathered points. The next line builds
							// a plane holding the segment and that normal.
							Vec4 pointNormal = BeltezaUtils.computePlane(pointList).getNormal().normalize3();
							Plane plane = Plane.fromPoints(midpoint.add3(pointNormal), start, end);
							
							// Each node is inserted before the last entry, so nodes stay in order
							// from start to end.
							for (double val = step; val < 100.0; val += step){
								// Once aborted, the loop runs on but adds nothing.
								if(!abort){
									Vec4 point = getPointAt(line, pointNormal, plane, length/10.0, val);
									nodes.add(nodes.size()-1, new MeasureNode(point, true));									
								}
							}							
						}else{
							for (double val = step; val < 100.0; val += step){
								if(!abort){
									Vec4 point = getPointAt(line, null, null, 0.0, val);									
									nodes.add(nodes.size()-1, new MeasureNode(point, true));								
								}
							}
						}
						
						// An aborted run stores nothing.
						if(!abort){
							po.setPoints(nodes);
							polylineTool.createObjectDBNode(po.toDBNode());
						}							
					}
				}			
			}	
		};
		
		// Only this hand-off happens on the calling thread; all geometry work is inside run.
		LongRunningProcesses.submitLongRunningProcess(lrp);
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		
		measurementTool = new MeasureTool(context);
		measurementTool.open();
		
		plumbLineTool = new PlumbLineTool(context);
		plumbLineTool.open();
		
		polylineTool = new PolylineTool(context);
		polylineTool.open();
		
		widthTool = new WidthTool(context);
		widthTool.open();
		
		angleTool = new AngleTool(context);
		angleTool.open();
		
		pinTool = new PinTool(context);
		pinTool.open();
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		
		// The null check covers stop being called without a successful start; the other tools are
		// assumed set whenever measurementTool is.
		if (measurementTool != null){
			
			plumbLineTool.close();
			measurementTool.close();
			angleTool.close();
			polylineTool.close();
			widthTool.close();
			pinTool.close();
		}
	}
}
