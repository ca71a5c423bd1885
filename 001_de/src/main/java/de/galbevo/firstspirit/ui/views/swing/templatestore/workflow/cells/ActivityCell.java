/*
 * Turns a workflow activity into a JGraph vertex: a raised activity box, with an optional wavy
 * script box stacked above it and joined by a connector line. update() does all the geometry. It
 * wraps the display name, sizes the script box, and works out where both boxes sit inside the cell
 * bounds. It then snaps the activity box to a 10-pixel grid and places the four ports on the
 * midpoints of its edges. getCenter and getAppropriatePort read those offsets to attach
 * transitions, and the shared Renderer paints from the layouts and offsets, so the drawing
 * reflects the activity only as of the last update() call.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.ui.common.Updateable;
import de.galbevo.firstspirit.ui.common.graph.VertexViewFactory;
import de.galbevo.firstspirit.ui.properties.AbstractSubjectBasedPropertiesModel;
import de.galbevo.firstspirit.workflow.model.Activity;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.Port;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

/**
 * This class represents a workflow activity as a graph element.
 * 
 */
public class ActivityCell extends AbstractWorkflowCell<Activity> implements Updateable, VertexViewFactory,
		CellPropertiesModelFactory {

	private static final long serialVersionUID = 1L;

	public static final Point DEFAULT_LOCATION = new Point(30, 30);

	public static final Font FONT = GraphConstants.DEFAULTFONT;
	public static final Color COLOR_ACTIVITY = new Color(149, 188, 227);
	public static final Color COLOR_SCRIPT = new Color(239, 179, 187);
	public static final Color COLOR_SELECTED = Color.lightGray;
	public static final Color COLOR_LABEL = Color.black;

	public static final int a_w = 80;
	public static final int a_h = 60;
	public static final int s_h = 40;
	public static final int ms_w = 60;
	public static final int con_l = 20;
	public static final float line_pitch = 1F;
	public static final int width_pitch = 10;

	private final UIAgent _uiAgent;
	
	private int scriptWidth = 60;
	/**
	 * Starting at -1 lets the first update() tell that there are no previous offsets, so it leaves
	 * the stored location unshifted.
	 */
	private int activityOffsetX = -1;
	private int activityOffsetY = -1;
	private int scriptOffsetX;
	private int scriptOffsetY;

	/**
	 * labelX, labelY and label are parallel arrays of equal length: name lines come first and the
	 * script line, if any, comes last, and the renderer draws entry i with its baseline at
	 * (labelX[i], labelY[i]) relative to the cell.
	 */
	private int[] labelX;
	private int[] labelY;
	private TextLayout[] label = null;

	/**
	 * Creates a workflow cell with the specified activity and updates all of the
	 * cell's special properties.
	 * <p/>
	 * 
	 * @param broker
	 *          the broker to access specialists
	 * @param activity
	 *          the specified activity
	 * @see #update()
	 */
	public ActivityCell(final SpecialistsBroker broker, final Activity activity) {
		// The super constructor sets the activity and adds the ports, and _uiAgent is assigned
		// before update() because update() reads all three.
		super(activity);

		_uiAgent = broker.requireSpecialist(UIAgent.TYPE);
		update();
	}

	/**
	 * Gets the activity of the cell.
	 * 
	 * @return the activity
	 */
	public Activity getActivity() {
		return (Activity)userObject;
	}

	/**
	 * Returns the absolute center of this cell.
	 * 
	 * @return the cell center.
	 */
	public Point2D getCenter() {
		// Adds the activity box offset and half of a_w and a_h to the bounds origin; with bounds
		// at (30, 30), no script and zero offsets, the center is (70, 60).
		Point2D c = GraphConstants.getBounds(attributes).getBounds().getLocation();
		c.setLocation(c.getX() + activityOffsetX + a_w / 2.0, c.getY() + activityOffsetY + a_h
				/ 2.0);
		return c;
	}

	/**
	 * Determines the appropriate port for a given location relative to this cell.
	 * 
	 * @param location
	 *          the specified location
	 * @return the appropriate Port
	 */
	public Port getAppropriatePort(final Point2D location) {

		// A zero horizontal distance becomes 0.1 to avoid dividing by zero, which makes such
		// points count as vertical. A slope steeper than 1 means the point lies more above or
		// below than beside: 10 right and 30 above gives -3, so the north port is chosen, while a
		// slope of exactly 1 goes to east or west.
		Point2D c = getCenter();

		// Calculate absolute point for passed point
		final Point2D abs = new AttributeMap.SerializablePoint2D(location.getX() - c.getX(), location.getY() - c.getY());

		// Calculate slope of the direction to the passed point
		final double grad = (abs.getY()) / (abs.getX() == 0 ? 0.1f : abs.getX());

		if (Math.abs(grad) > 1) {
			if (abs.getY() < 0) {
				return getNorthPort();
			} else {
				return getSouthPort();
			}
		} else {
			if (abs.getX() < 0) {
				return getWestPort();
			} else {
				return getEastPort();
			}
		}
	}

	/**
	 * Updates all of the cell's special properties.
	 */
	public final void update() {

		Activity activity = getActivity();
		String script = activity.getScript();

		// Identity transform with anti-aliasing and fractional metrics; the same context measures
		// both the name and the script text.
		FontRenderContext frc = new FontRenderContext(null, true, true);
		List<TextLayout> layouts = new ArrayList<TextLayout>();
		String name = _uiAgent.getDisplayName(activity);
		
		// A space stands in for an empty name so that the measurer yields at least one layout and
		// layouts.get(0) below exists.
		if (name == null || "".equals(name)) {
			name = " ";
		}

		AttributedString attributed = new AttributedString(name);
		attributed.addAttribute(TextAttribute.FONT, FONT);
		LineBreakMeasurer measurer = new LineBreakMeasurer(attributed.getIterator(), frc);

		// Wraps the name into lines no wider than a_w - 10, that is 70 pixels, each one a
		// TextLayout.
		while (measurer.getPosition() < name.length()) {
			layouts.add(measurer.nextLayout(a_w - 10));
		}

		int labelCount = layouts.size();
		// The first line's ascent is used as the height of every line.
		float fontHeight = layouts.get(0).getAscent();
		int oldActivityOffsetX = activityOffsetX;
		int oldActivityOffsetY = activityOffsetY;

		// The script line, when present, takes the slot after the name lines.
		label = new TextLayout[labelCount + (script != null ? 1 : 0)];
		labelX = new int[label.length];
		labelY = new int[label.length];

		if (script != null) {
			
			TextLayout scriptLayout = new TextLayout(script, FONT, frc);
			int scriptAdvance = (int)scriptLayout.getAdvance();
			
			// The script box is the text advance plus width_pitch, but at least ms_w: an advance
			// of 90 gives 100; an advance of 30 gives 60, centered over the 80-wide activity box
			// with scriptOffsetX 10.
			scriptWidth = scriptAdvance + width_pitch > ms_w ? scriptAdvance + width_pitch
					: ms_w;
			scriptOffsetY = 0;
			scriptOffsetX = a_w > scriptWidth ? (a_w - scriptWidth) / 2 : 0;
			label[labelCount] = scriptLayout;
			// Baseline that centers the script text vertically in the s_h-high script box.
			labelY[labelCount] = (int)(scriptOffsetY + (s_h - fontHeight) / 2 + fontHeight);
			labelX[labelCount] = scriptOffsetX + (scriptWidth - scriptAdvance) / 2;
		}

		// With a script, the activity box sits s_h + con_l = 60 pixels down, and it shifts right
		// only when the script box is wider: a width of 100 gives (100 - 80) / 2 = 10.
		activityOffsetY = script != null ? s_h + con_l : 0;
		activityOffsetX = script != null && scriptWidth > a_w ? (scriptWidth - a_w) / 2 : 0;
		// Centers the block of name lines vertically and adds one ascent for the first baseline;
		// two lines with ascent 12 and no script give (60 - 25) / 2 + 12 = 29.5, truncated to 29.
		int baseY = (int)(activityOffsetY + (a_h - (labelCount * fontHeight + (labelCount - 1) * line_pitch))
				/ 2 + fontHeight);

		for (int j = 0; j < layouts.size(); j++) {

			label[j] = layouts.get(j);
			labelY[j] = (int)(baseY + j * (fontHeight * line_pitch));
			labelX[j] = (int)(activityOffsetX + (a_w - label[j].getAdvance()) / 2);
		}

		// The activity must carry a non-null Point under activity.location; that Point is shifted
		// in place and becomes the bounds origin.
		Point location = (Point)activity.getProperty("activity.location");
		
		// Keeps the activity box still when the script box appears or disappears. Going from
		// offset 0 to 60 moves the origin up 60, and going from 60 to 0 moves it down 60. On the
		// first call, or when neither offset is zero, the origin does not move.
		location.x -= oldActivityOffsetX == 0 ? activityOffsetX : (activityOffsetX == 0 ? (oldActivityOffsetX != -1 ? -oldActivityOffsetX : 0) : 0);
		location.y -= oldActivityOffsetY == 0 ? activityOffsetY : (activityOffsetY == 0 ? (oldActivityOffsetY != -1 ? -oldActivityOffsetY : 0) : 0);
		
		// The bounds cover both boxes: the wider of scriptWidth and a_w, and a height of a_h + s_h
		// + con_l = 120 with a script, or a_h alone without.
		GraphConstants.setBounds(
			attributes,
			new Rectangle(location.x, location.y, 
					script != null && scriptWidth > a_w ? scriptWidth : a_w,
					script != null ? a_h + s_h + con_l : a_h));
		
		// Snaps the box's absolute position to the nearest multiple of width_pitch by changing
		// only its offset: an absolute x of 33 leaves remainder 3 and moves back to 30, while 37
		// leaves 7 and moves on to 40.
		if ((activityOffsetX + location.x) % width_pitch < width_pitch / 2) {
			activityOffsetX -= (activityOffsetX + location.x) % width_pitch;
		} else {
			activityOffsetX += (width_pitch - ((activityOffsetX + location.x) % width_pitch));
		}
		if ((activityOffsetY + location.y) % width_pitch < width_pitch / 2) {
			activityOffsetY -= (activityOffsetY + location.y) % width_pitch;
		} else {
			activityOffsetY += (width_pitch - ((activityOffsetY + location.y) % width_pitch));
		}
				
		// Port offsets are relative to the cell origin, and adjustToPort subtracts them; the
		// getters rebind the ports after a clone before these are written.
		GraphConstants.setOffset(getWestPort().getAttributes(), new Point(activityOffsetX, activityOffsetY + a_h/2));
		GraphConstants.setOffset(getEastPort().getAttributes(), new Point(activityOffsetX + a_w, activityOffsetY + a_h/2));
		GraphConstants.setOffset(getNorthPort().getAttributes(), new Point(activityOffsetX + a_w/2, activityOffsetY));
		GraphConstants.setOffset(getSouthPort().getAttributes(), new Point(activityOffsetX + a_w/2, activityOffsetY + a_h));
	}

	@Override
	public AbstractSubjectBasedPropertiesModel<ActivityCell> createPropertyModel(final SpecialistsBroker broker) {
		return new ActivityCellPropertiesModel(broker);
	}

	@Override
	public VertexView createVertexView() {
		return new View(this);
	}

	/**
	 * A nicer view for activity cells.
	 */
	private static class View extends VertexView {

		private static final long serialVersionUID = 1L;

		public View(final ActivityCell activityCell) {
			super(activityCell);
		}

		@Override
		public CellViewRenderer getRenderer() {
			return Renderer.INSTANCE;
		}
	}

	/**
	 * A nicer renderer for activity cells.
	 */
	private static class Renderer extends VertexRenderer {

		/**
		 * A single renderer serves every activity cell; it takes the cell and its selection state
		 * from the view field of VertexRenderer at each paint.
		 */
		public static final Renderer INSTANCE = new Renderer();

		public void paint(final Graphics g) {

			Graphics2D g2 = (Graphics2D)g;
			ActivityCell cell = (ActivityCell)view.getCell();

			// paint script
			if (cell.getActivity().getScript() != null) {

				// create polygon with curved shape
				Polygon poly = new Polygon();
				// The script shape is a box whose top and bottom edges each trace one full sine
				// period of amplitude 4 across the width, sampled every 8 pixels.
				int x = 0;
				int w = cell.scriptWidth;
				int h = s_h;
				int amp = 4;
				int top = (x + amp + 1 + cell.scriptOffsetY);
				int bottom = (x + h - amp - 1 + cell.scriptOffsetY);
				int left = 1 + cell.scriptOffsetX;
				int right = w - 1 + cell.scriptOffsetX;
				int period = right - left;

				// The top edge runs right to left and then down the left side, so the first ph
				// points outline the top and left sides.
				for (x = right; x >= left; x -= 8) {
					int y = (int)(top + amp * Math.sin(Math.PI * 2 * (x - left) / period));
					poly.addPoint(x, y);
				}

				poly.addPoint(left, top);
				poly.addPoint(left, bottom);

				int ph = poly.npoints;

				for (x = left; x <= right; x += 8) {
					int y = (int)(bottom + amp * Math.sin(Math.PI * 2 * (x - left) / period));
					poly.addPoint(x, y);
				}

				poly.addPoint(right, bottom);
				poly.addPoint(right, top);

				Color c = selected ? COLOR_SELECTED : COLOR_SCRIPT;

				// draw polygon
				g2.setColor(c);
				g.fillPolygon(poly);

				// create highlight and shadow lines
				int[] xs = new int[poly.npoints - ph];
				// The remaining points, the bottom edge and the right side, are copied out so they
				// can be stroked separately.
				System.arraycopy(poly.xpoints, ph, xs, 0, xs.length);
				int[] ys = new int[poly.npoints - ph];
				System.arraycopy(poly.ypoints, ph, ys, 0, ys.length);

				g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL));

				// A lighter top-left outline and a darker bottom-right outline give the shape a
				// raised look.
				g2.setColor(c.brighter());
				g2.drawPolyline(poly.xpoints, poly.ypoints, ph);

				g2.setColor(c.darker());
				g2.drawPolyline(xs, ys, xs.length);

				g2.setColor(Color.black);
				// Connector at the cell's horizontal middle, from the script box bottom down to
				// the activity box top at getHeight() - a_h.
				g2.drawLine(getWidth() / 2, bottom, getWidth() / 2, getHeight() - a_h);
			}

			g2.setColor(selected ? COLOR_SELECTED : COLOR_ACTIVITY);
			g2.fill3DRect(cell.activityOffsetX, cell.activityOffsetY, a_w, a_h, true);

			g2.setColor(COLOR_LABEL);

			for (int i = 0; i < cell.label.length; i++) {
				cell.label[i].draw(g2, cell.labelX[i], cell.labelY[i]);
			}

			g2.setFont(FONT.deriveFont(8f));
			// A for automatic, M otherwise, in 8-point type in the box's top-right corner.
			g2.drawString(cell.getActivity().isAutomatic() ? "A" : "M",
					cell.activityOffsetX + a_w - 10, cell.activityOffsetY + 9);

			// Frames a 12 by 9 corner around the marker with a light left line and a dark bottom
			// line.
			Point p1 = new Point(cell.activityOffsetX + a_w - 13, cell.activityOffsetY + 1);
			Point p2 = new Point(cell.activityOffsetX + a_w - 13, cell.activityOffsetY + 10);
			Point p3 = new Point(cell.activityOffsetX + a_w - 1, cell.activityOffsetY + 10);
			Color c = selected ? COLOR_SELECTED : COLOR_ACTIVITY;

			g2.setColor(c.brighter());
			g2.drawLine(p1.x, p1.y, p2.x, p2.y);

			g2.setColor(c.darker());
			g2.drawLine(p2.x, p2.y, p3.x, p3.y);
		}
	}
}
