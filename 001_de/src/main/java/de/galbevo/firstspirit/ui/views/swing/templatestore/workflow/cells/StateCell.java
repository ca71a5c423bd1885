/*
 * A graph vertex for a workflow state. It sizes its bounds to hold a circle with the state's
 * display name below it, remembers where the circle sits inside those bounds, puts four ports on
 * the circle and paints it. update() sets s_ox, s_oy, l_x, l_y and label, which getCenter,
 * getAppropriatePort and the Renderer all read; the constructor calls update() so these are ready
 * before any of them runs. A single shared Renderer paints every state by reading the cell from
 * the view it is drawing.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.ui.common.Updateable;
import de.galbevo.firstspirit.ui.common.graph.VertexViewFactory;
import de.galbevo.firstspirit.ui.properties.AbstractSubjectBasedPropertiesModel;
import de.galbevo.firstspirit.workflow.model.State;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;

import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.Port;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

public class StateCell extends AbstractWorkflowCell<State> implements Updateable,
		VertexViewFactory, CellPropertiesModelFactory {
	private static final long serialVersionUID = -1530633775462612603L;

	public static final Point DEFAULT_LOCATION = new Point( 160, 30 );

	public static final Font FONT = GraphConstants.DEFAULTFONT;

	public static final Color COLOR_STATE = new Color( 237, 239, 154 );
	public static final Color COLOR_SELECTED = Color.lightGray;
	public static final Color COLOR_LABEL = Color.black;
	public static final Color COLOR_LABEL_BACKGROUND = Color.white;
	public static final Color COLOR_CIRCLET = Color.black;
	public static final Color COLOR_ERROR = Color.red.brighter();

	/**
	 * Circle size in pixels. The bounds, the center and the port offsets are all derived from it.
	 */
	public static final int diameter = 60;
	/**
	 * Ring thickness for start states, and how far the inner disc is inset for start, end and
	 * error states.
	 */
	public static final int circlet_w = 8;
	private final UIAgent _uiAgent;

	/**
	 * Horizontal offset of the circle inside the bounds. -1 marks "update not run yet", so the
	 * first update does not move the stored location.
	 */
	private int s_ox = -1;
	private int s_oy = 0;

	/**
	 * Label baseline position, relative to the bounds.
	 */
	private int l_x = 0;
	private int l_y = 0;

	private TextLayout label = null;

	public StateCell( SpecialistsBroker broker, State state ) {
		super( state );
		_uiAgent = broker.requireSpecialist(UIAgent.TYPE);
		update();
	}

	public State getState() {
		return (State) userObject;
	}

	@Override
	public Point2D getCenter() {
		// Takes the top-left of the bounds and adds the circle offset plus half the diameter. For
		// example, bounds at (100,50) with s_ox 10 give a center of (140,80).
		Point2D c = GraphConstants.getBounds( attributes ).getBounds().getLocation();

		c.setLocation( c.getX() + s_ox + (double) diameter / 2, c.getY() + s_oy
				+ (double) diameter / 2 );

		return c;
	}

	@Override
	public Port getAppropriatePort( Point2D loc ) {
		Point2D c = getCenter();
		Point2D abs = new AttributeMap.SerializablePoint2D( loc.getX() - c.getX(), loc.getY() - c.getY() );
		// Slope of the point relative to the center. A zero dx becomes 0.1 to avoid dividing by
		// zero; then dx=0, dy=-5 gives -50, which selects north.
		double aspect = abs.getY() / (abs.getX() == 0 ? 0.1f : abs.getX());

		// Slopes steeper than 45 degrees pick north or south; flatter ones pick west or east.
		if( Math.abs( aspect ) > 1 ) {
			if( abs.getY() < 0 ) {
				return getNorthPort();
			} else {
				return getSouthPort();
			}
		} else {
			if( abs.getX() < 0 ) {
				return getWestPort();
			} else {
				return getEastPort();
			}
		}
	}

	@Override
	public final void update() {
		State s = (State) userObject;
		FontRenderContext frc = new FontRenderContext( null, true, true );
		String name = _uiAgent.getDisplayName(s);
		// A null or empty name becomes a single space, because TextLayout rejects empty text.
		if( name == null ) {
			name = " ";
		} else if( name.length() == 0 ) {
			name = " ";
		}
		label = new TextLayout( name, FONT, frc );
		// Keeps the previous circle offset so the stored location can be corrected below.
		int os_ox = s_ox;
		int fw = (int)label.getAdvance();
		int fh = (int)label.getAscent();
		Dimension d = new Dimension();
		// Width is the label advance plus 4, or the diameter if that is larger. Height stacks the
		// circle, a 3 px gap and the label's ascent plus descent.
		d.width = fw + 4 > diameter ? fw + 4 : diameter;
		d.height = diameter + fh + (int)label.getDescent() + 3;
		s_oy = 0;
		// Centers the circle over a label wider than it. For example, an advance of 100 gives
		// width 104 and s_ox 20, and then l_x is 2.
		s_ox = fw > diameter ? (fw - diameter) / 2 : 0;

		l_x = ((d.width - fw) / 2);
		l_y = diameter + fh + 3;

		Point l = (Point) s.getProperty( "state.location" );
		// In every case this works out to l.x -= s_ox - os_ox, which keeps the circle fixed on
		// screen when the label width changes. For example, going from an old offset of 20 to 30
		// moves the bounds 10 px left.
		l.x -= os_ox == -1 ? 0 : os_ox == 0 ? s_ox : -(os_ox - s_ox );

		GraphConstants.setBounds( attributes, new Rectangle( l, d ) );

		// Round to nearest multiple of 10
		if(( s_ox + l.x ) % 10 < 5 ) {
			s_ox -= ( s_ox + l.x ) % 10;
		} else {
			s_ox += 10 - ( s_ox + l.x ) % 10;
		}

		// Position ports
		GraphConstants.setOffset( getWestPort().getAttributes(), new Point( s_ox, s_oy + diameter / 2 ) );
		GraphConstants.setOffset( getEastPort().getAttributes(), new Point( s_ox + diameter, s_oy + diameter / 2 ) );
		GraphConstants.setOffset( getNorthPort().getAttributes(), new Point( s_ox + diameter / 2, s_oy ) );
		GraphConstants.setOffset( getSouthPort().getAttributes(), new Point( s_ox + diameter / 2, s_oy + diameter ) );
	}

	@Override
	public VertexView createVertexView() {
		return new View( this );
	}

	/**
	 * Ties the cell to the shared Renderer.
	 */
	public static class View extends VertexView {
		private static final long serialVersionUID = 1L;

		public View( StateCell stateCell ) {
			super( stateCell );
		}

		@Override
		public CellViewRenderer getRenderer() {
			return Renderer.INSTANCE;
		}
	}

	public static class Renderer extends VertexRenderer {
		/**
		 * One instance paints every state cell; paint reads the cell from the inherited view
		 * field.
		 */
		public static final Renderer INSTANCE = new Renderer();

		@Override
		public void paint( Graphics g ) {
			Graphics2D g2 = (Graphics2D) g;
			StateCell cell = (StateCell) view.getCell();

			// Shrinks the disc by 2 px so the copies drawn 1 and 2 px further in still fit inside
			// the diameter.
			int d = diameter - 2;
			int cw = circlet_w;
			int x = cell.s_ox;
			int y = cell.s_oy;

			// End is tested before start and error, so a state flagged as more than one kind is
			// drawn as an end state. Each marked kind draws its ring, then shrinks the disc: 58 -
			// 16 = 42, moved in by 8.
			if( ( (StateCell) view.getCell() ).getState().isEndState() ) {
				Color c = COLOR_CIRCLET;
				int sw = 2;

				g2.setStroke( new BasicStroke( 2 ) );
				g2.setColor( c.brighter() );
				g2.drawOval( cell.s_ox + 1 + 1, cell.s_oy + 1 + 1, d - 2 - sw + 1, d - 2 - sw + 1 );
				g2.setColor( c );
				g2.drawOval( cell.s_ox + 1 + 2, cell.s_oy + 1 + 2, d - 2 - sw + 1, d - 2 - sw + 1 );

				y += cw;
				x += cw;
				d -= cw * 2;
			} else if( ( (StateCell) view.getCell() ).getState().isStartState() ) {
				Color c = COLOR_CIRCLET;

				g2.setStroke( new BasicStroke( cw ) );
				g2.setColor( Color.gray );
				g2.drawOval( cell.s_ox + (cw / 2) + 1, cell.s_oy + ( cw / 2 ) + 1, d - cw - 1, d - cw - 1 );
				g2.setColor( c );
				g2.drawOval( cell.s_ox + (cw / 2) + 2, cell.s_oy + ( cw / 2 ) + 2, d - cw - 1, d - cw - 1 );

				y += cw;
				x += cw;
				d -= cw * 2;
			} else if( ( (StateCell) view.getCell() ).getState().isErrorState() ) {
				Color c = COLOR_ERROR;
				int sw = 2;

				g2.setStroke( new BasicStroke( 2 ) );
				g2.setColor( c.brighter() );
				g2.drawOval( cell.s_ox + 1 + 1, cell.s_oy + 1 + 1, d - 2 - sw + 1, d - 2 - sw + 1 );
				g2.setColor( c );
				g2.drawOval( cell.s_ox + 1 + 2, cell.s_oy + 1 + 2, d - 2 - sw + 1, d - 2 - sw + 1 );

				y += cw;
				x += cw;
				d -= cw * 2;
			}

			// Three fills, at offsets 0, 2 and 1, give a shaded disc, with the base color drawn
			// last on top.
			Color c = selected ? COLOR_SELECTED : COLOR_STATE;

			g2.setColor( c.brighter() );
			g2.fillOval( x, y, d, d );

			g2.setColor( c.darker() );
			g2.fillOval( x + 2, y + 2, d, d );

			g2.setColor( c );
			g2.fillOval( x + 1, y + 1, d, d );

			c = selected ? COLOR_SELECTED : cell.getState().getColor();

			g2.setColor( c );
			// A small tab at the circle's top-right corner, in the state's own color unless the
			// cell is selected.
			g2.fill3DRect(  cell.s_ox + diameter - 7, cell.s_oy, 7, 5, true );

			g2.setColor( COLOR_LABEL_BACKGROUND );
			// White box behind the label, padded 2 px on each side, running from the top of the
			// ascent to the bottom of the descent.
			g2.fillRect( cell.l_x - 2, cell.l_y - (int)cell.label.getAscent(),
					(int)cell.label.getAdvance() + 4,  (int)(cell.label.getAscent() + cell.label.getDescent()));

			g2.setColor( COLOR_LABEL );
			cell.label.draw( g2, cell.l_x, cell.l_y );
		}
	}

	@Override
	public AbstractSubjectBasedPropertiesModel<StateCell> createPropertyModel(
			SpecialistsBroker broker) {
		return new StateCellPropertiesModel( broker );
	}
}
