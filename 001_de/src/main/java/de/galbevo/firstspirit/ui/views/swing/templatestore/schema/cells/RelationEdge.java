/*
 * Shows a relationship as a JGraph edge whose user object is a ComposedAttribute, styled from that
 * attribute with HTML tooltip, arrow ends and a red or black line. The constructor registers the
 * edge with both ports and then calls update, so the styling exists before the edge is first
 * drawn. createEdgeView supplies a View whose Handle uses Alt plus left click for adding and
 * removing points, and whose Renderer writes cardinality letters near each end. The Renderer
 * stores the end points in installAttributes and reads them in paint, so paint depends on
 * installAttributes having stored them for a View.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.schema.cells;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.graph.EdgeViewFactory;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.SchemaGraphConstants;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.CellPropertiesModelFactory;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.schema.ComposedAttribute;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.jgraph.JGraph;
import org.jgraph.graph.CellHandle;
import org.jgraph.graph.CellView;
import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.EdgeRenderer;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphContext;
import org.jgraph.graph.Port;

/**
 * special DefaultEdge for relationships.
 */
public class RelationEdge extends DefaultEdge implements EdgeViewFactory, CellPropertiesModelFactory {
	private static final long serialVersionUID = 1L;

	public static final String ELEMENT = "REFERENCE";
	public static final String NAME_ATTRIBUTE = "name";
	public static final String X_ATTRIBUTE = "x";
	public static final String Y_ATTRIBUTE = "y";
	public static final String POINT_ELEMENT = "POINT";

	/**
	 * Used only to look up the LocalizationAgent when the tooltip is built.
	 */
	private final SpecialistsBroker _broker;

	/**
	 * Source and target are dereferenced directly, so neither may be null; the attribute must
	 * answer getName, getOwner and getOpposedAttribute because update runs at the end of
	 * construction.
	 */
	public RelationEdge(final ComposedAttribute<?> attribute, final Port source, final Port target,
						final SpecialistsBroker broker) {
		super(attribute);
		_broker = broker;

		// Both ports learn of the edge before it names them as its ends; update runs last because
		// it reads the user object and writes into getAttributes().
		source.addEdge(this);
		target.addEdge(this);
		setSource(source);
		setTarget(target);
		update();
	}

	/**
	 * @see DefaultEdge#getUserObject()
	 */
	@Override
	public ComposedAttribute<?> getUserObject() {
		// The constructor stores the attribute as user object, so this cast holds unless some
		// other object is set later, which would throw ClassCastException here.
		return (ComposedAttribute<?>) super.getUserObject();
	}

	/**
	 * Updates the edge's tooltip, line ends and line color.
	 */
	public final void update() {
		//get the attribute for this edge
		final ComposedAttribute<?> attribute = getUserObject();
		final String attr = attribute.getName();

		final ComposedAttribute<?> opposedAttr = attribute.getOpposedAttribute();
		final boolean propagating = attribute.isAggregateByValue();
		// The tooltip is rebuilt on every update, so renames of either attribute show after the
		// next call.
		SchemaGraphConstants.setToolTip(getAttributes(), getToolTip());

		final boolean cascadingDelete;
		//if relation is m : n
		if (attribute.isToMany() && opposedAttr != null && opposedAttr.isToMany()) {
			cascadingDelete = false;
			GraphConstants.setLineEnd(getAttributes(), GraphConstants.ARROW_SIMPLE);
			GraphConstants.setLineBegin(getAttributes(), GraphConstants.ARROW_SIMPLE);
		}
		//if other rel.
		else {
			// && binds before ||, so either side aggregating by value marks cascading delete; for
			// example this side false and the opposed side true gives a red line.
			cascadingDelete = attribute.isAggregateByValue() || opposedAttr != null && opposedAttr.isAggregateByValue();
			// A null attribute name drops the end arrow.
			GraphConstants.setLineEnd(getAttributes(), attr == null ? GraphConstants.ARROW_NONE : GraphConstants.ARROW_SIMPLE);
			// With no opposed attribute the start has no arrow; otherwise it gets the technical
			// arrow when this side aggregates by value, else a simple one.
			GraphConstants.setLineBegin(getAttributes(), opposedAttr == null ? GraphConstants.ARROW_NONE : (propagating ? GraphConstants.ARROW_TECHNICAL : GraphConstants.ARROW_SIMPLE));
		}

		GraphConstants.setLineColor(getAttributes(), cascadingDelete ? Color.red :
				Color.black);
	}

	/**
	 * Returns the RefAttribute's tooltip as an HTML snippet for use as a tooltip.
	 *
	 * @return the HTML snippet
	 */
	private String getToolTip() {
		final LocalizationAgent _localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
		final ComposedAttribute<?> attribute = getUserObject();
		final StringBuilder html = new StringBuilder(256);
		html.append("<html><head></head><body>");
		// The localized prefix takes the owning type's name as its parameter, followed by the
		// attribute name in bold.
		html.append(_localizationAgent.getMessage("fs.client.gui.tree.store.templatestore.schemaeditor.refcell.attrib", new String[]{attribute.getOwner().getName()}));
		html.append("<strong> ").append(attribute.getName()).append("</strong>");
		final ComposedAttribute<?> opposedAttribute = attribute.getOpposedAttribute();
		if (opposedAttribute != null) {
			html.append("<br>");
			// A second line appears only with an opposed attribute and names the target type, then
			// the opposed attribute in bold.
			html.append(_localizationAgent.getMessage("fs.client.gui.tree.store.templatestore.schemaeditor.refcell.opp_attrib", new String[]{attribute.getTargetType().getName()}));
			html.append("<strong> ").append(opposedAttribute.getName()).append("</strong>");
		}
		html.append("</body></html>");
		return html.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RelationEdgePropertyModel createPropertyModel(final SpecialistsBroker broker) {
		// Builds a fresh model on each call with the broker passed in, not this edge's own broker.
		return new RelationEdgePropertyModel(broker);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public EdgeView createEdgeView() {
		return new View(this);
	}

	/**
	 * The corresponding EdgeView.
	 */
	public static class View extends EdgeView {

		private static final long serialVersionUID = 7672279724051612651L;

		/**
		 * Each View owns a separate Renderer instead of the shared one from getInstance.
		 */
		private Renderer _renderer = new Renderer();

		public View(final RelationEdge edge) {
			super(edge);
		}

		@Override
		public CellHandle getHandle(final GraphContext graphContext) {
			return new Handle(this, graphContext);
		}

		@Override
		public CellViewRenderer getRenderer() {
			return _renderer;
		}

		@Override
		public Point2D getLabelPosition() {
			// Always null for this view.
			return null;
		}
	}

	/**
	 * Handle for {@link RelationEdge.View}.
	 */
	private static class Handle extends EdgeView.EdgeHandle {

		private static final long serialVersionUID = 1L;

		Handle(final EdgeView edgeView, final GraphContext graphContext) {
			super(edgeView, graphContext);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isAddPointEvent(final MouseEvent mouseEvent) {
			// Matches isRemovePointEvent exactly, so one gesture answers both checks.
			return SwingUtilities.isLeftMouseButton(mouseEvent) && mouseEvent.isAltDown();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isRemovePointEvent(final MouseEvent mouseEvent) {
			return SwingUtilities.isLeftMouseButton(mouseEvent) && mouseEvent.isAltDown();
		}

	}



	/**
	 * The EdgeRenderer.
	 */
	public static class Renderer extends EdgeRenderer {
		/**
		 * Lazily filled shared instance returned by getInstance.
		 */
		private static final AtomicReference<Renderer> INSTANCE = new AtomicReference<Renderer>();
		/**
		 * Set in getRendererComponent; while null, paint draws the line but no cardinality
		 * letters.
		 */
		private RelationEdge _edge;

		/**
		 * First, last, second and second-to-last points of the edge as stored by
		 * installAttributes.
		 */
		private Point2D psrc, ptgt, psrcnext, ptgtnext;

		/**
		 * @return the singleton instance.
		 */
		public static Renderer getInstance() {
			if (INSTANCE.get() == null) {
				INSTANCE.set(new Renderer());
			}
			return INSTANCE.get();
		}

		@Override
		public Component getRendererComponent(final JGraph g, final CellView v, final boolean s, final boolean f, final boolean p) {   //gives cell information for painting
			// Throws ClassCastException if the view's cell is not a RelationEdge.
			_edge = (RelationEdge) v.getCell();

			return super.getRendererComponent(g, v, s, f, p);
		}

		/**
		 * Paints the Edge with a label.
		 */
		@Override
		public void paint(final Graphics g) {   //is called for drawing the relation
			// The line is drawn first so the letters land on top of it.
			super.paint(g);

			final Graphics2D g2 = (Graphics2D) g;
			int sx, sy, tx, ty;
			double sdx, sdy, tdx, tdy;
			boolean sdxsmall, sdysmall, tdxsmall, tdysmall;

			// Each letter is pushed along its segment, by 4 px if that axis moves under 15 px and
			// by 12 px otherwise; psrc (100,50) with psrcnext (108,200) gives sdx 8, sdy 150, so
			// sx 104 and sy 62.
			sx = (int) psrc.getX();
			sy = (int) psrc.getY();
			tx = (int) ptgt.getX();
			ty = (int) ptgt.getY();
			sdx = psrcnext.getX() - psrc.getX();
			sdy = psrcnext.getY() - psrc.getY();
			tdx = ptgt.getX() - ptgtnext.getX();
			tdy = ptgt.getY() - ptgtnext.getY();
			sdxsmall = Math.abs(sdx) < 15;
			sdysmall = Math.abs(sdy) < 15;
			tdxsmall = Math.abs(tdx) < 15;
			tdysmall = Math.abs(tdy) < 15;

			//is necessary for displaying correctly
			if (sdx > 0) sx += (sdxsmall) ? 4 : 12;
			else sx -= (sdxsmall) ? 4 : 12;
			if (sdy > 0) sy += (sdysmall) ? 4 : 12;
			else sy -= (sdysmall) ? 4 : 12;

			// The target side moves back against the direction of arrival; ptgt (300,80) with
			// ptgtnext (250,80) gives tdx 50, tx 288, and tdy 0 takes the else branch, so ty 84.
			if (tdx > 0) tx -= (tdxsmall) ? 4 : 12;
			else tx += (tdxsmall) ? 4 : 12;
			if (tdy > 0) ty -= (tdysmall) ? 4 : 12;
			else ty += (tdysmall) ? 4 : 12;

			if (_edge != null) {
				// Letters use the edge's font at 8 points.
				g2.setFont(GraphConstants.getFont(_edge.getAttributes()).deriveFont(8f));

				final ComposedAttribute<?> attribute = _edge.getUserObject();     //get the attribute

				//is referenced table
				if (attribute instanceof EntityAttribute) {
					// An EntityAttribute puts "1" at the target, and a "1" at the source only if
					// an opposed attribute exists.
					g2.drawString("1", tx - 2, ty + 2);
					if (attribute.getOpposedAttribute() != null) {	//is foreign key on this side
						g2.drawString("1", sx - 2, sy + 2);
					}
				}
				//owning table
				else {
					// Other attributes put "N" at the target; a ListAttribute adds "1" at the
					// source when it has an opposed attribute, any other kind adds "M".
					g2.drawString("N", tx - 2, ty + 2);
					if (attribute instanceof ListAttribute) {        //is foreign key on this side
						if (attribute.getOpposedAttribute() != null)
							g2.drawString("1", sx - 2, sy + 2);
					}
					else {
						g2.drawString("M", sx - 2, sy + 2);
					}
				}
			}
		}

		/**
		 *Saves the point for painting the cardinalities. Called by ui (swing).
		 *
		 * @param cellview the cell view which supplies the information
		 */
		@Override
		protected void installAttributes(final CellView cellview) {
			super.installAttributes(cellview);

			// Views of other types leave the stored points unchanged.
			if (cellview instanceof View) {
				final View refView = (View) cellview;

				// Needs at least two points; with exactly two, psrcnext is the target point and
				// ptgtnext the source point.
				psrc = refView.getPoint(0);
				ptgt = refView.getPoint(refView.getPointCount() - 1);
				psrcnext = refView.getPoint(1);
				ptgtnext = refView.getPoint(refView.getPointCount() - 2);
			}
		}
	}
}
