/*
 * Models a straight-line distance measurement between two nodes on the globe, placed by the user
 * and then drawn with a distance label. The constructor registers mouse listeners: the first click
 * fixes the start node, the second fixes the end node and removes the listeners, and the
 * vrClick/vrMove methods drive the same steps from other input. Whenever either node moves, pcl
 * recentres the object's location on the midpoint and fires a change. render draws the line, an
 * optional right triangle with labelled sides, and the endpoints, while toDBNode and fromDBNode
 * save and restore the two positions, colour and width.
 */
package com.belteza.measuring.length;

import com.jogamp.opengl.GL2;
import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.beans.ExtendedPropertyDescriptor;
import com.l2fprod.common.demo.BeanBinder;
import com.belteza.api.Language;
import com.belteza.api.SystemSettings;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.OutputWriter;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.gl.GLUtil;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.ui.BeltezaColourPropertyEditor;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.measuring.MeasureNode;
import com.belteza.measuring.MeasurementRenderable;
import com.belteza.measuring.Segmentable;

import gov.nasa.worldwind.geom.Line;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;

public class MeasureObject extends DataObject implements
		MeasurementRenderable, Segmentable {

	/**
	 * Both nodes begin at Vec4.ZERO and only take real positions once the cursor moves or a saved
	 * node is loaded.
	 */
	private MeasureNode startV = new MeasureNode(Vec4.ZERO, true);

	private MeasureNode endV = new MeasureNode(Vec4.ZERO, true);

	/**
	 * Placement stage: 0 means both nodes follow the cursor, 1 means the start is fixed and the
	 * end follows, and 2 means placement is finished.
	 */
	private int clickCount = 0;

	private final MouseAdapter measureMouseAdapter;

	private DecimalFormat df;

	private final MouseMotionAdapter measureMotionAdapter;

	private Color colour = Color.GREEN;

	/**
	 * Stays true until the second click or fromDBNode; while true, goTo does nothing and dragging
	 * takes no undo snapshots.
	 */
	private boolean adding = true;

	private int lineWidth = 1;

	/**
	 * Limits undo to one snapshot per drag: it is set when a drag of a picked node is recorded and
	 * cleared once dragging stops.
	 */
	private boolean savedChange = true;

	private boolean showTriangle = false;

	@Override
	public List<Vec4> getStartEndPoints() {
		// Builds a new list each call, always in the order start then end.
		List<Vec4> points = new ArrayList<Vec4>();
		points.add(startV.getPosition());
		points.add(endV.getPosition());

		return points;
	}

	public MeasureObject(BundleContext context, String name, int precision) {
		super(context, new ImageIcon(MeasureObject.class.getClassLoader()
				.getResource("icons/measure.png")), true, true, false, false);
		this.name = name;
		setPrecision(precision);

		// pcl is already assigned here because field initializers run before the constructor body,
		// even though it is declared further down.
		startV.addPositionListener(pcl);
		endV.addPositionListener(pcl);

		// Move the start and end points with the cursor while the line is
		// being placed.
		measureMotionAdapter = new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {

			}

			public void mouseMoved(MouseEvent e) {

				if (clickCount == 0) {
					startV.setPosition(LocationHelper
							.getCursorPositionAsVector());
					endV.setPosition(LocationHelper.getCursorPositionAsVector());
					// With both nodes on the cursor, the midpoint is the cursor itself; later,
					// start (0,0,0) and end (2,4,6) give a location of (1,2,3).
					setLocationAsVec4(startV.getPosition().add3(
							endV.getPosition()).divide3(2.0));
				} else if (clickCount == 1) {
					endV.setPosition(LocationHelper.getCursorPositionAsVector());
					setLocationAsVec4(startV.getPosition().add3(
							endV.getPosition()).divide3(2.0));
				}
			}
		};

		measureMouseAdapter = new MouseAdapter() {

			public void mouseClicked(MouseEvent me) {
				// See if the left mouse button was clicked.
				if (SwingUtilities.isLeftMouseButton(me)) {
					// Consuming the click keeps other listeners from acting on the clicks used for
					// placement.
					me.consume();
					clickCount++;
					// The second click ends placement, detaching the placement listeners and the
					// inherited rendering listener and undoing the search mode set in the
					// constructor.
					if (clickCount == 2) {
						RenderSettings.removeMouseListener(measureMouseAdapter);
						RenderSettings
								.removeMouseMotionListener(measureMotionAdapter);
						RenderSettings.removeRenderListener(renderingListener);
						LocationHelper.resetSearchMode();
						adding = false;
					}
				}
			}
		};

		RenderSettings.addMouseListener(measureMouseAdapter);
		RenderSettings.addMouseMotionListener(measureMotionAdapter);
		// This search mode stays active until the second click, fromDBNode or close resets it.
		LocationHelper.setSearchMode(0, 0);

		// Binds the property sheet to MeasureBeanInfo so that edits reach the colour, line width
		// and triangle setters.
		new BeanBinder(this, sheet, new MeasureBeanInfo());

	}

	/**
	 * Follows the same placement steps as a left mouse click, with no button check.
	 */
	public void vrClick() {
		clickCount++;
		if (clickCount == 2) {
			RenderSettings.removeMouseListener(measureMouseAdapter);
			RenderSettings.removeMouseMotionListener(measureMotionAdapter);
			RenderSettings.removeRenderListener(renderingListener);
			LocationHelper.resetSearchMode();
			adding = false;
		}
	}

	/**
	 * Unlike mouseMoved, the first stage takes the location straight from the cursor position
	 * instead of from the midpoint.
	 */
	public void vrMove() {
		if (clickCount == 0) {
			setLocationAsPosition(LocationHelper.getCursorPosition());
			startV.setPosition(LocationHelper.getCursorPositionAsVector());
			endV.setPosition(LocationHelper.getCursorPositionAsVector());
		} else if (clickCount == 1) {
			endV.setPosition(LocationHelper.getCursorPositionAsVector());
			setLocationAsVec4(startV.getPosition().add3(endV.getPosition()).divide3(2.0));
		}
	}

	public void export(OutputWriter writer) {
		List<Vec4> newPos = new ArrayList<Vec4>();
		newPos.add(startV.getPosition());
		newPos.add(endV.getPosition());
		writer.writeData(getName(), newPos);
	}

	public void setShowTriangle(boolean showTriangle) {
		// The snapshot is taken before the value changes so that undo restores the previous
		// setting.
		historySnapshot();
		this.showTriangle = showTriangle;

		// See if any other selected object should be updated at the same time
		if (getNotifySelectedPeers()) {
			// Applies the same setting to every other selected MeasureObject.
			for (DataObject object : selectedObjects) {
				if (!object.equals(this) && object instanceof MeasureObject) {
					((MeasureObject) object).setShowTriangle(showTriangle);
				}
			}
		}
	}

	public boolean getShowTriangle() {
		return showTriangle;
	}

	public void goTo() {
		if (!isAdding())
			super.goTo();
	}

	public static String getXMLTag() {
		return "Measurement";
	}

	/**
	 * Builds the number pattern from the precision: 3 gives "#.###", so 12.3456 prints as 12.346,
	 * while 0 or a negative value gives "#", which prints whole numbers only.
	 */
	public void setPrecision(int precision) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < precision; i++) {
			sb.append("#");
		}
		if (sb.toString().isEmpty())
			df = new DecimalFormat("#");
		else
			df = new DecimalFormat("#." + sb.toString());
	}

	public Color getColour() {
		return colour;
	}

	public boolean isAdding() {
		return adding;
	}

	public int getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(int width) {
		historySnapshot();
		lineWidth = width;

		// See if any other selected object should be updated at the same time
		if (getNotifySelectedPeers()) {
			for (DataObject object : selectedObjects) {
				if (!object.equals(this) && object instanceof MeasureObject) {
					((MeasureObject) object).setLineWidth(width);
				}
			}
		}
	}

	public void setColour(Color colour) {
		// A null colour leaves the current colour unchanged and only refreshes the sheet, so the
		// editor shows the colour still in use.
		if (colour != null) {
			historySnapshot();

			this.colour = colour;

			// See if any other selected object should be updated at the same
			// time
			if (getNotifySelectedPeers()) {
				for (DataObject object : selectedObjects) {
					if (!object.equals(this)
							&& object instanceof MeasureObject) {
						((MeasureObject) object).setColour(colour);
					}
				}
			}
		} else {
			updatePropertySheet();
		}
	}

	/**
	 * The measurement counts as picked when either endpoint is picked.
	 */
	public boolean getPicked() {
		if (startV.isPicked())
			return true;
		if (endV.isPicked())
			return true;
		return false;
	}

	public void render(GL2 gl, Vec4 eyePoint, boolean picking) {

		preRender(gl);

		// If it is visible then render it
		if (isEnabled()) {

			// If it is being dragged then remember state for undo
			if (!adding) {

				// The snapshot is taken once, at the start of a drag of either endpoint, and
				// savedChange is cleared again as soon as no drag is in progress.
				if (getPicked() && !savedChange && BeltezaPickUtil.isDragging()) {
					historySnapshot();
					savedChange = true;
				} else if (!BeltezaPickUtil.isDragging())
					savedChange = false;
			}

			if (startV != null) {
				try {

					gl.glLineWidth(RenderSettings.getLineWidth(lineWidth));
					gl.glColor3ub((byte) colour.getRed(),
							(byte) colour.getGreen(), (byte) colour.getBlue());
					gl.glBegin(GL2.GL_LINES);
					// Each vertex is drawn as its position minus eyePoint.
					gl.glVertex3d(startV.getPosition().x - eyePoint.x,
							startV.getPosition().y - eyePoint.y, startV
									.getPosition().z
									- eyePoint.z);

					gl.glVertex3d(endV.getPosition().x - eyePoint.x,
							endV.getPosition().y - eyePoint.y, endV
									.getPosition().z
									- eyePoint.z);
					gl.glEnd();

					// Triangle sides are drawn in the line colour darkened twice.
					Color newColour = colour.darker().darker();
					gl.glColor3ub((byte) newColour.getRed(),
							(byte) newColour.getGreen(),
							(byte) newColour.getBlue());

					Vec4 bottomPoint = Vec4.ZERO;
					if (showTriangle) {
						gl.glBegin(GL2.GL_LINES);
						// The corner takes the x and y of the higher node (by z) and the z of the
						// lower one: start (0,0,10) and end (3,4,2) give the corner (0,0,2).
						bottomPoint = new Vec4(endV.getPosition().x,
								endV.getPosition().y, startV.getPosition().z);
						if (startV.getPosition().z > endV.getPosition().z) {
							bottomPoint = new Vec4(startV.getPosition().x,
									startV.getPosition().y, endV.getPosition().z);
						}

						// Project and adjust a point because of the curvature
						// of the earth
						if (LocationHelper.isOnGlobe(bottomPoint)) {
							// On the globe, the corner is instead the foot of the perpendicular
							// from the node nearer the origin onto the ray from the origin through
							// the farther node; for start (0,0,10) and end (3,0,8) it is (0,0,8).
							if (startV.getPosition().getLength3() > endV
									.getPosition().getLength3()) {

								Line l = new Line(Vec4.ZERO, startV
										.getPosition());
								bottomPoint = l
										.nearestPointTo(endV.getPosition());

							} else {
								Line l = new Line(Vec4.ZERO, endV
										.getPosition());
								bottomPoint = l
										.nearestPointTo(startV.getPosition());
							}
						}

						// Two segments are drawn, start to corner and end to corner, which
						// together with the main line form the triangle.
						gl.glVertex3d(startV.getPosition().x - eyePoint.x,
								startV.getPosition().y - eyePoint.y,
								startV.getPosition().z - eyePoint.z);

						gl.glVertex3d(bottomPoint.x - eyePoint.x,
								bottomPoint.y - eyePoint.y, bottomPoint.z
										- eyePoint.z);

						gl.glVertex3d(endV.getPosition().x - eyePoint.x,
								endV.getPosition().y - eyePoint.y, endV
										.getPosition().z
										- eyePoint.z);

						gl.glVertex3d(bottomPoint.x - eyePoint.x,
								bottomPoint.y - eyePoint.y, bottomPoint.z
										- eyePoint.z);

						gl.glEnd();
					}

					if (isPositionEditable()) {
						// Endpoint markers are ten times the line width, and they are only
						// pickable while positions are editable.
						gl.glPointSize(RenderSettings
								.getLineWidth(lineWidth * 10.0F));
						gl.glEnable(GL2.GL_POINT_SMOOTH);
						startV.render(gl, eyePoint, picking
								&& isPositionEditable());
						endV.render(gl, eyePoint, picking
								&& isPositionEditable());
					}

					// The straight-line distance is converted to the unit system and suffixed with
					// m or ft to match SystemSettings.isMetric.
					String distance = df.format(SystemSettings
							.convertMeasurement(startV.getPosition()
									.distanceTo3(endV.getPosition()), true));
					if (SystemSettings.isMetric())
						distance += " m";
					else
						distance += " ft";
					gl.glColor3ub((byte) colour.getRed(),
							(byte) colour.getGreen(), (byte) colour.getBlue());

					// The label sits at the object's location, which pcl keeps at the midpoint of
					// the line.
					Vec4 p = LocationHelper.project(getLocationAsVec4());
					GLUtil.renderText(gl, distance, p, colour.darker()
							.darker(), colour, (float) getDiameter(),
							getClipSafe());

					// Render sides of triangle
					if (showTriangle) {

						// Display length of line between start point and
						// bottomPoint
						distance = df.format(SystemSettings
								.convertMeasurement(startV.getPosition()
										.distanceTo3(bottomPoint), true));
						if (SystemSettings.isMetric())
							distance += " m";
						else
							distance += " ft";

						// Each side label is placed at the midpoint of its own side.
						p = LocationHelper.project(startV.getPosition().add3(
								bottomPoint).divide3(2.0));
						GLUtil.renderText(gl, distance, p, colour.darker()
								.darker(), colour, (float) getDiameter(),
								getClipSafe());

						// Display length of line between end point and
						// bottomPoint
						distance = df.format(SystemSettings
								.convertMeasurement(endV.getPosition()
										.distanceTo3(bottomPoint), true));
						if (SystemSettings.isMetric())
							distance += " m";
						else
							distance += " ft";

						p = LocationHelper.project(endV.getPosition().add3(
								bottomPoint).divide3(2.0));
						GLUtil.renderText(gl, distance, p, colour.darker()
								.darker(), colour, (float) getDiameter(),
								getClipSafe());
					}
				} finally {
					// GL line width, point size, smoothing and colour are restored even if drawing
					// throws, so later renderers start from defaults.
					gl.glLineWidth(1);
					gl.glPointSize(1);
					gl.glDisable(GL2.GL_POINT_SMOOTH);
					gl.glColor3f(1, 1, 1);
				}
			}
		}
		postRender(gl);
	}

	public double getDiameter() {
		// Also passed as the size argument for the text labels.
		return startV.getPosition().distanceTo3(endV.getPosition());
	}

	public DBNode toDBNode() {
		DBNode node = super.toDBNode();
		node.setTagID(MeasureObject.getXMLTag());
		// Coordinates are stored as decimal strings and the colour as its packed RGB integer; the
		// triangle flag is not stored.
		node.setProperty("Start_X", "" + startV.getPosition().x);
		node.setProperty("Start_Y", "" + startV.getPosition().y);
		node.setProperty("Start_Z", "" + startV.getPosition().z);

		node.setProperty("End_X", "" + endV.getPosition().x);
		node.setProperty("End_Y", "" + endV.getPosition().y);
		node.setProperty("End_Z", "" + endV.getPosition().z);
		node.setProperty("Colour", "" + colour.getRGB());
		node.setProperty("LineWidth", lineWidth + "");

		return node;
	}

	public void fromDBNode(DBNode node) {
		super.fromDBNode(node);
		// A missing or non-numeric property makes the Double or Integer constructor throw, and
		// loading stops there.
		startV
				.setPosition(new Vec4(
						new Double(node.getProperty("Start_X")), new Double(
								node.getProperty("Start_Y")), new Double(node
								.getProperty("Start_Z"))));

		endV.setPosition(new Vec4(new Double(node.getProperty("End_X")),
				new Double(node.getProperty("End_Y")), new Double(node
						.getProperty("End_Z"))));

		// A loaded measurement is already placed, so the placement listeners are removed and
		// adding is cleared.
		RenderSettings.removeMouseListener(measureMouseAdapter);
		RenderSettings.removeMouseMotionListener(measureMotionAdapter);
		LocationHelper.resetSearchMode();
		// Color(int) reads only the red, green and blue bits, so the loaded colour is opaque.
		colour = new Color(new Integer(node.getProperty("Colour")));
		lineWidth = new Integer(node.getProperty("LineWidth"));
		adding = false;
	}

	public JPanel getEditor() {
		return super.getEditor();
	}

	private final PropertyChangeListener pcl = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			// Any move of either node recentres the location on the midpoint and notifies
			// listeners.
			setLocationAsVec4(startV.getPosition().add3(endV.getPosition())
					.divide3(2.0));
			firePropertyChanged();
		}
	};

	/**
	 * Puts colour, lineWidth and showTriangle in the translated advanced category, with the colour
	 * using the custom colour editor.
	 */
	public class MeasureBeanInfo extends BaseBeanInfo {
		public MeasureBeanInfo() {
			super(MeasureObject.class);
			populateBeanInfo(this);
			ExtendedPropertyDescriptor colourProperty = addProperty("colour");
			colourProperty.setCategory(Language.getTranslatedText("Measuring", "advanced"));
			colourProperty.setPropertyEditorClass(BeltezaColourPropertyEditor.class);
			addProperty("lineWidth")
					.setCategory(
							Language.getTranslatedText("Measuring", "advanced"));
			addProperty("showTriangle").setCategory(
					Language.getTranslatedText("Measuring", "advanced"));
		}
	}

	public Vec4 asVec4() {
		// The vector from start to end: start (1,1,1) and end (4,5,1) give (3,4,0).
		return endV.getPosition().subtract3(startV.getPosition());
	}

	/**
	 * Also removes the placement listeners and resets the search mode in case the object is closed
	 * before placement finishes.
	 */
	public void close() {
		super.close();
		RenderSettings.removeMouseListener(measureMouseAdapter);
		RenderSettings.removeMouseMotionListener(measureMotionAdapter);
		// The search mode is reset only while placement is unfinished; otherwise it has already
		// been reset.
		if (adding)
			LocationHelper.resetSearchMode();
	}

}
