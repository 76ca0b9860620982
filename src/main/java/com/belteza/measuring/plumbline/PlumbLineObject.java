/*
 * Provides an interactive plumb-line measurement between two draggable nodes. When the object is
 * constructed it hooks mouse listeners: moving the cursor places the start node, the first left
 * click fixes it, and the second click fixes the end and unhooks the listeners. The drawn and
 * labelled length runs from the start to the foot of the end node on a line through the start
 * along the camera's up vector, so it shows a vertical offset rather than the straight distance. A
 * shared position listener keeps the object's location at the nodes' midpoint, and the DB node
 * methods save and restore both nodes, the colour and the width.
 */
package com.belteza.measuring.plumbline;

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

public class PlumbLineObject extends DataObject implements
		MeasurementRenderable {
	/**
	 * Both nodes start at the origin and follow the cursor until placement ends; afterwards either
	 * one can be picked and dragged.
	 */
	private MeasureNode startV = new MeasureNode(Vec4.ZERO, true);
	private MeasureNode endV = new MeasureNode(Vec4.ZERO, true);
	/**
	 * Counts left clicks during placement: at 0 the start still follows the cursor, at 1 only the
	 * end does, and 2 ends placement.
	 */
	private int clickCount = 0;
	private MouseAdapter measureMouseAdapter;
	private MouseMotionAdapter measureMotionAdapter;
	/**
	 * setPrecision replaces this format in the constructor, so this four-decimal pattern is only a
	 * starting value.
	 */
	private DecimalFormat df = new DecimalFormat("#.####");
	private Color colour = Color.GREEN;
	/**
	 * Stays true until the second click or a load from a DB node; while true, goTo does nothing
	 * and drags record no history.
	 */
	private boolean adding = true;
	private int lineWidth = 1;
	/**
	 * Set once a history snapshot has been taken for the current drag and cleared whenever no drag
	 * is in progress, so each drag records one snapshot.
	 */
	private boolean savedChange = true;

	/**
	 * Runs whenever either node moves and recentres the location on the midpoint; for example,
	 * start (0,0,0) and end (2,4,0) give (1,2,0). It then notifies listeners.
	 */
	private final PropertyChangeListener pcl = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			setLocationAsVec4(startV.getPosition().add3(endV.getPosition())
					.divide3(2.0d));
			firePropertyChanged();
		}
	};

	public PlumbLineObject(BundleContext context, String name, int precision) {
		super(context, new ImageIcon(PlumbLineObject.class.getClassLoader()
				.getResource("icons/plumb.png")), true, true, false, false);
		this.name = name;
		setPrecision(precision);
		startV.addPositionListener(pcl);
		endV.addPositionListener(pcl);

		// Before the first click both nodes track the cursor, so the line has zero length; after
		// it only the end tracks. Holding Shift uses the camera eye instead of the surface point
		// under the cursor.
		measureMotionAdapter = new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent event) {
				Vec4 position = LocationHelper.getCursorPositionAsVector();
				if (event.isShiftDown()) {
					position = RenderSettings.camera.eye;
				}

				if (clickCount == 0) {
					setLocationAsVec4(position);
					startV.setPosition(position);
					endV.setPosition(position);
				} else if (clickCount == 1) {
					endV.setPosition(position);
				}
			}
		};

		measureMouseAdapter = new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				if (!me.isPopupTrigger() && SwingUtilities.isLeftMouseButton(me)) {
					// Popup triggers and non-left buttons are neither counted nor consumed; a
					// counted click is consumed so other mouse listeners don't also act on it.
					clickCount++;
					// On the second click the end is fixed (at the camera eye if Shift is held),
					// both listeners are removed and the search mode set in the constructor is
					// reset.
					if (clickCount == 2) {
						if (me.isShiftDown()) {
							endV.setPosition(RenderSettings.camera.eye);
						}
						RenderSettings.removeMouseListener(measureMouseAdapter);
						RenderSettings.removeMouseMotionListener(measureMotionAdapter);
						LocationHelper.resetSearchMode();
						adding = false;
					}
					me.consume();
				}
			}
		};

		// Registering here means that creating an object immediately starts placement; fromDBNode
		// and close remove these listeners again.
		RenderSettings.addMouseListener(measureMouseAdapter);
		RenderSettings.addMouseMotionListener(measureMotionAdapter);
		LocationHelper.setSearchMode(0, 0);

		new BeanBinder(this, sheet, new MeasureBeanInfo());
	}

	/**
	 * Exports the start and the computed plumb foot, not the raw end node.
	 */
	public void export(OutputWriter writer) {
		List<Vec4> newPos = new ArrayList<Vec4>();
		newPos.add(startV.getPosition());
		newPos.add(calculateAsVerticalOffset());
		writer.writeData(getName(), newPos);
	}

	public static String getXMLTag() {
		return "Plumb Line";
	}

	public void goTo() {
		if (!this.isAdding()) {
			super.goTo();
		}
	}

	/**
	 * Builds one '#' per decimal place: 3 gives "#.###", showing at most three decimals, while 0
	 * or a negative value gives "#", showing whole numbers only.
	 */
	public void setPrecision(int precision) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < precision; i++) {
			sb.append("#");
		}
		if (sb.toString().isEmpty()) {
			df = new DecimalFormat("#");
		} else {
			df = new DecimalFormat("#." + sb.toString());
		}
	}

	public int getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(int width) {
		this.lineWidth = width;
	}

	/**
	 * Projects the end onto the line through the start along the camera's up vector; the nearest
	 * point is the plumb foot, lying directly above or below the start along that axis.
	 */
	private Vec4 calculateAsVerticalOffset() {
		Vec4 up = RenderSettings.camera.getRotateUpVector();
		Line l = new Line(startV.getPosition(), up);
		return l.nearestPointTo(endV.getPosition());
	}

	public Color getColour() {
		return this.colour;
	}

	public boolean isAdding() {
		return adding;
	}

	/**
	 * A null colour leaves the colour unchanged and only refreshes the property sheet. Otherwise a
	 * history snapshot is taken before the change, and when peer notification is on, the colour is
	 * copied to the other selected plumb lines.
	 */
	public void setColour(Color colour) {
		if (colour != null) {
			historySnapshot();
			this.colour = colour;

			if (getNotifySelectedPeers()) {
				for (DataObject object : selectedObjects) {
					if (!object.equals(this)) {
						if (object instanceof PlumbLineObject) {
							((PlumbLineObject) object).setColour(colour);
						}
					}
				}
			}
		} else {
			updatePropertySheet();
		}
	}

	/**
	 * Picking either node counts as picking the whole object.
	 */
	public boolean getPicked() {
		return endV.isPicked() || startV.isPicked();
	}

	public void render(GL2 gl, Vec4 eyePoint, boolean pick) {
		preRender(gl);
		if (isEnabled()) {
			// Drag history is recorded only after placement has ended.
			if (!this.adding) {
				if (getPicked() && !savedChange && BeltezaPickUtil.isDragging()) {
					historySnapshot();
					savedChange = true;
				} else if (!BeltezaPickUtil.isDragging()) {
					savedChange = false; // reset
				}
			}
			if (startV != null) {
				Vec4 plumbEnd;
				try {

					// Vertices are given relative to the eye point. The start-to-foot segment is
					// drawn in the colour, and the end-to-foot leg, perpendicular to the up axis,
					// in a darker shade.
					plumbEnd = calculateAsVerticalOffset();
					gl.glLineWidth(RenderSettings.getLineWidth(lineWidth));
					gl.glBegin(GL2.GL_LINES);
					gl.glColor3ub((byte) colour.getRed(),
							(byte) colour.getGreen(), (byte) colour.getBlue());
					gl.glVertex3d(startV.getPosition().x - eyePoint.x,
							startV.getPosition().y - eyePoint.y,
							startV.getPosition().z - eyePoint.z);
					gl.glVertex3d(plumbEnd.x - eyePoint.x, plumbEnd.y
							- eyePoint.y, plumbEnd.z - eyePoint.z);

					gl.glColor3ub((byte) colour.darker().darker().getRed(),
							(byte) colour.darker().darker().getGreen(),
							(byte) colour.darker().darker().getBlue());
					gl.glVertex3d(endV.getPosition().x - eyePoint.x, endV
							.getPosition().y - eyePoint.y, endV.getPosition().z
							- eyePoint.z);
					gl.glVertex3d(plumbEnd.x - eyePoint.x, plumbEnd.y
							- eyePoint.y, plumbEnd.z - eyePoint.z);
					gl.glEnd();

					// Nodes are drawn only when positions are editable, using a point size ten
					// times the line width.
					if (isPositionEditable()) {
						gl.glPointSize(RenderSettings.getLineWidth(lineWidth * 10.0f));
						Color newColour = colour.darker().darker();
						gl.glColor3ub((byte) newColour.getRed(),
								(byte) newColour.getGreen(),
								(byte) newColour.getBlue());

						startV.render(gl, eyePoint, pick);
						endV.render(gl, eyePoint, pick);
					}

					// The label measures start to foot, converted to the current unit system and
					// suffixed m or ft, and is placed at the projected midpoint of that segment.
					String distance = df.format(SystemSettings.convertMeasurement(
							startV.getPosition().distanceTo3(plumbEnd), true));
					if (SystemSettings.isMetric()) {
						distance += " m";
					} else {
						distance += " ft";
					}

					gl.glColor3ub((byte) colour.getRed(),
							(byte) colour.getGreen(), (byte) colour.getBlue());
					Vec4 p = LocationHelper.project(startV.getPosition()
							.add3(plumbEnd).divide3(2.0));

					GLUtil.renderText(gl, distance, p, colour.darker()
							.darker(), colour, (float) getDiameter(), getClipSafe());

				} finally {
					// Restores GL state even if drawing throws, so later renderables start with
					// width 1, point size 1, white, depth test on and point smoothing off.
					gl.glLineWidth(1);
					gl.glPointSize(1);
					gl.glEnable(GL2.GL_DEPTH_TEST);
					gl.glColor3f(1, 1, 1);
					gl.glDisable(GL2.GL_POINT_SMOOTH);
				}
			}
		}
		postRender(gl);
	}

	/**
	 * Listeners are removed every time, but the search mode is reset only while still placing,
	 * because finishing placement already reset it.
	 */
	public void close() {
		super.close();
		RenderSettings.removeMouseListener(measureMouseAdapter);
		RenderSettings.removeMouseMotionListener(measureMotionAdapter);
		if (adding) {
			LocationHelper.resetSearchMode();
		}
	}

	/**
	 * Returns the straight distance between the nodes, not the plumb length; render passes it to
	 * the text drawing.
	 */
	public double getDiameter() {
		return startV.getPosition().distanceTo3(endV.getPosition());
	}

	/**
	 * Coordinates are stored as decimal strings under separate keys and the colour as a packed RGB
	 * integer, which fromDBNode parses back.
	 */
	public DBNode toDBNode() {
		DBNode node = super.toDBNode();
		node.setTagID(getXMLTag());
		node.setProperty("Start_X", "" + startV.getPosition().x);
		node.setProperty("Start_Y", "" + startV.getPosition().y);
		node.setProperty("Start_Z", "" + startV.getPosition().z);
		node.setProperty("End_X", "" + endV.getPosition().x);
		node.setProperty("End_Y", "" + endV.getPosition().y);
		node.setProperty("End_Z", "" + endV.getPosition().z);
		node.setProperty("Colour", "" + colour.getRGB());
		node.setProperty("LineWidth", "" + lineWidth);
		return node;
	}

	/**
	 * Restoring marks the object as placed: the listeners hooked by the constructor are removed
	 * and the search mode reset, so a loaded line never follows the cursor. A missing or
	 * non-numeric property makes the parse throw.
	 */
	public void fromDBNode(DBNode node) {
		super.fromDBNode(node);
		startV.setPosition(new Vec4(new Double(node.getProperty("Start_X")),
				new Double(node.getProperty("Start_Y")), new Double(node
						.getProperty("Start_Z"))));
		endV.setPosition(new Vec4(new Double(node.getProperty("End_X")),
				new Double(node.getProperty("End_Y")), new Double(node
						.getProperty("End_Z"))));
		RenderSettings.removeMouseListener(measureMouseAdapter);
		RenderSettings.removeMouseMotionListener(measureMotionAdapter);
		LocationHelper.resetSearchMode();
		colour = new Color(new Integer(node.getProperty("Colour")));
		lineWidth = new Integer(node.getProperty("LineWidth"));
		adding = false;
	}

	@Override
	public JPanel getEditor() {
		return super.getEditor();
	}

	/**
	 * Exposes colour, with the colour editor, and line width on the property sheet under the
	 * translated advanced category; the constructor binds it through BeanBinder.
	 */
	public class MeasureBeanInfo extends BaseBeanInfo {
		public MeasureBeanInfo() {
			super(PlumbLineObject.class);
			populateBeanInfo(this);

			ExtendedPropertyDescriptor epd = addProperty("colour");
			epd.setCategory(Language.getTranslatedText("Measuring", "advanced"));
			epd.setPropertyEditorClass(BeltezaColourPropertyEditor.class);

			addProperty("lineWidth")
					.setCategory(
							Language.getTranslatedText("Measuring", "advanced"));
		}
	}
}
