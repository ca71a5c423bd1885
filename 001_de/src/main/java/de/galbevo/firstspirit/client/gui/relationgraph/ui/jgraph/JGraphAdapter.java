/*
 * A Swing graph view that builds relation graphs in a JGraph DefaultGraphModel for the
 * GraphAdapter interface. It creates cells, inserts vertices and connects edges from out-ports to
 * in-ports, styles edges from a RelationStyle, and answers neighbour and path queries by walking
 * port edges. layoutGraph runs a hierarchical layout and animates cells from their old bounds to
 * their new bounds on a java.util.Timer, handing each frame to the Swing event thread. Selection
 * changes, double-clicks and popup requests become GraphListener calls. beginUpdate and endUpdate
 * share a selection snapshot, and a layouting flag keeps layouts from overlapping.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ui.jgraph;

import com.jgraph.layout.hierarchical.JGraphHierarchicalLayout;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.client.gui.relationgraph.Relation;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationGroup;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationRenderer;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationStyle;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphAdapter;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphGroup;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphGroupRelation;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphListener;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphNode;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphRelation;
import de.galbevo.firstspirit.client.print.view.PrintableGraph;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.jgraph.event.GraphSelectionEvent;
import org.jgraph.event.GraphSelectionListener;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.CellView;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.Edge;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.GraphModel;
import org.jgraph.graph.Port;
import org.jgraph.plaf.basic.BasicGraphUI;

public class JGraphAdapter<T>
extends PrintableGraph
    implements GraphAdapter<T>, GraphSelectionListener, MouseListener
{
	// ----------------------------------------------------------------------
	// Constants
	// ----------------------------------------------------------------------
	
	private static final long	 ANIMATION_DURATION = 300L;

	private static final long	 ANIMATION_INTERVAL = 25L;

	/**
	 * Top-left position for a vertex inserted without a placed neighbour, and the origin passed
	 * when building the layout's nested map.
	 */
	private static final Point	 ANCHOR			 = new Point(20, 20);

	public static final Color	 COLOR_BG			= new Color(0xEFEEF0);

	// ----------------------------------------------------------------------
	// Instance Fields
	// ----------------------------------------------------------------------

	private final List<GraphListener<T>> _listener	 = new ArrayList<GraphListener<T>>();

	/**
	 * When null, the layout gets no ordering.
	 */
	private CellComparator<T>	 _comparator;

	/**
	 * May be null; edges then keep the default black 1-pixel line.
	 */
	private RelationStyle<T>	 _style;

	/**
	 * True from the start of a layout until its animation ends. Any layoutGraph call in that time
	 * returns at once without running its callback.
	 */
	private boolean				 _layouting;

	/**
	 * Taken by beginUpdate and restored by endUpdate. It is never cleared, so a later endUpdate
	 * restores the same cells again.
	 */
	private Object[]			 _selection;

	// ----------------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------------

	public JGraphAdapter()
	{
		super(new DefaultGraphModel());

		setAntiAliased(true);
		setPortsVisible(false);
		setEditable(false);
		setTolerance(1);
		setDoubleBuffered(true);
		setDisconnectable(false);
		setDisconnectOnMove(false);
		setSizeable(true);
		setBackground(COLOR_BG);

		GraphLayoutCache mapping = getGraphLayoutCache();
		mapping.setResizesParentsOnCollapse(true);
		mapping.setCollapseXScale(0.5d);
		mapping.setCollapseYScale(0.5d);
		mapping.setAutoSizeOnValueChange(true);

		addGraphSelectionListener(this);
		addMouseListener(this);

		setUI(new BasicGraphUI());

		// Registration is what makes Swing ask getToolTipText; dispose undoes it.
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	// ----------------------------------------------------------------------
	// Properties
	// ----------------------------------------------------------------------

	@Override
	public String getToolTipText(final MouseEvent eventArg)
	{
		if (eventArg != null)
		{
			final Object cell = getFirstCellForLocation(eventArg.getX(), eventArg.getY());
			if (cell instanceof GraphNode<?>)
			{
				// Only nodes get tool tips, and the text comes from the style for the node's
				// object. Returning null means no tool tip.
				return _style.getToolTipText(((GraphNode<T>)cell).getObject());
			}
		}

		return null;
	}

	// ----------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------

	@Override
	public void setComparator(Comparator<T> comparator)
	{
		// A null comparator clears any earlier order instead of keeping it.
		_comparator = null;

		if (comparator != null)
		{
			_comparator = CellComparator.create(comparator);
		}
	}

	@Override
	public void setStyle(RelationStyle<T> style)
	{
		_style = style;
	}

	@Override
	public void setRenderer(RelationRenderer<T> renderer)
	{
		if (renderer != null)
		{
			// A null renderer leaves the current view factory in place.
			getGraphLayoutCache().setFactory(new RelationCellViewFactory<T>(renderer));
		}
	}

	@Override
	public void add(GraphListener<T> listenerArg)
	{
		_listener.add(listenerArg);
	}

	@Override
	public GraphNode<T> createNode(T object)
	{
		return new JGraphNode<T>(object);
	}

	@Override
	public GraphRelation<T> createRelation(Relation<T> object)
	{
		JGraphRelation<T> relation = new JGraphRelation<T>(object);

		// The relation is styled on creation, so the edge already shows the current style when it
		// is inserted.
		style(relation);

		return relation;
	}

	@Override
	public GraphGroup<T> createGroup(RelationGroup<T> object)
	{
		return new JGraphGroup<T>(object);
	}

	@Override
	public GraphGroupRelation<T> createGroupRelation(RelationGroup<T> targetArg)
	{
		return new JGraphGroupRelation<T>(targetArg);
	}

	@Override
	public boolean contains(Object nodeArg)
	{
		return getModel().contains(nodeArg);
	}

	@Override
	public boolean isAlone(Object vertexArg)
	{
		if (!(vertexArg instanceof BasicVertex<?>))
		{
			throw new IllegalArgumentException();
		}

		// True when neither the in-port nor the out-port has any edge.
		return !((BasicVertex<?>)vertexArg).getInPort().edges().hasNext() && !((BasicVertex<?>)vertexArg).getOutPort().edges().hasNext();
	}

	@Override
	public List<Object> getParentConnection(Object childArg, Object parentArg)
	{
		if (!(childArg instanceof BasicVertex<?>) || !(parentArg instanceof BasicVertex<?>))
		{
			throw new IllegalArgumentException();
		}

		if (childArg == parentArg)
		{
			return Collections.emptyList();
		}
		
		// Returns the vertices strictly between parent and child, parent side first. It returns
		// null when the parent cannot be reached through incoming edges.
		return getParentConnection((BasicVertex<?>)childArg, (BasicVertex<?>)parentArg, new ArrayList<BasicVertex<?>>());
	}

	/**
	 * Depth-first search backwards along incoming edges, with mapArg recording visited vertices so
	 * that cycles end. Example: for P -> B -> A -> C, the call for C recurses to A, then to B,
	 * whose source is P and so gives an empty list. Unwinding appends B, then A, so the result is
	 * [B, A].
	 */
	private List<Object> getParentConnection(BasicVertex<?> childArg, BasicVertex<?> parentArg, List<BasicVertex<?>> mapArg)
	{
		for (Object edge : childArg.getInPort().getEdges())
		{
			BasicVertex<?> source = ((BasicEdge<?>)edge).getSource().getParent();
			if (!mapArg.contains(source))
			{
				mapArg.add(source);

				if (source == parentArg)
				{
					// Reaching the parent ends the path. The empty list here differs from null,
					// which means the parent was not found.
					return Collections.emptyList();
				}

				List<Object> tmp = getParentConnection(source, parentArg, mapArg);
				if (tmp != null)
				{
					List<Object> conn = new ArrayList<Object>();
					conn.addAll(tmp);
					conn.add(source);
					return conn;
				}
			}
		}
		return null;
	}

	@Override
	public List<Object> getConnectedVertexes(Object vertexArg, boolean incomingArg)
	{
		List<Object> list = new ArrayList<Object>();

		if (incomingArg)
		{
			// Collects the sources of incoming edges, or the targets of outgoing ones, each mapped
			// to its vertex. The order follows the HashSet copy, and two edges between the same
			// pair add the vertex twice.
			for (Object edge : ((BasicVertex<?>)vertexArg).getInPort().getEdges())
			{
				if (edge instanceof BasicEdge<?>)
				{
					list.add(((BasicEdge<?>)edge).getSource().getParent());
				}
			}
		}
		else
		{
			for (Object edge : ((BasicVertex<?>)vertexArg).getOutPort().getEdges())
			{
				if (edge instanceof BasicEdge<?>)
				{
					list.add(((BasicEdge<?>)edge).getTarget().getParent());
				}
			}
		}

		return list;
	}

	@Override
	public void insertVertex(Object vertexArg, Object nearbyArg)
	{
		if (!(vertexArg instanceof BasicVertex<?>) || (nearbyArg != null && !(nearbyArg instanceof BasicVertex<?>)))
		{
			throw new IllegalArgumentException();
		}

		// The vertex starts with zero size at the neighbour's top-left, or at ANCHOR when no
		// neighbour bounds are found. A later layout animation then grows it out of that spot.
		Rectangle2D bounds = getCellBounds(nearbyArg);
		if (bounds == null)
		{
			GraphConstants.setBounds(((BasicVertex<?>)vertexArg).getAttributes(), new Rectangle(ANCHOR));
		}
		else
		{
			GraphConstants.setBounds(((BasicVertex<?>)vertexArg).getAttributes(), new Rectangle((int)bounds.getX(), (int)bounds.getY(), 0, 0));
		}

		getModel().insert(new Object[] { vertexArg }, null, null, null, null);

		if (nearbyArg != null)
		{
			// Brings the neighbour to the front so the new zero-size vertex lies hidden under it.
			getModel().toFront(new Object[] { nearbyArg });
		}
	}

	@Override
	public void insertRelation(Object relationArg, Object sourceArg, Object targetArg)
	{
		if (!(relationArg instanceof BasicEdge<?>) || !(sourceArg instanceof BasicVertex<?>) || !(targetArg instanceof BasicVertex<?>))
		{
			throw new IllegalArgumentException();
		}

		ConnectionSet cs = new ConnectionSet();
		Port source = ((BasicVertex<?>)sourceArg).getOutPort();
		Port target = ((BasicVertex<?>)targetArg).getInPort();
		// Edges run from the source's out-port to the target's in-port, which the neighbour and
		// path queries rely on.
		cs.connect(relationArg, source, target);

		GraphModel model = getModel();
		model.insert(new Object[] { relationArg }, null, cs, null, null);
		// Sent to the back so edges are drawn beneath vertices.
		model.toBack(new Object[] { relationArg });
	}

	@Override
	public void remove(Object nodeArg)
	{
		getModel().remove(new Object[] { nodeArg });
	}

	@Override
	public void restyle()
	{
		// Restyles every relation cell, then reports all cells as changed so their views pick up
		// the new attributes.
		Object[] all = DefaultGraphModel.getAll(getModel());
		for (Object cell : all)
		{
			if (cell instanceof JGraphRelation<?>)
			{
				@SuppressWarnings("unchecked")
				JGraphRelation<T> relation = (JGraphRelation<T>)cell;
				style(relation);
			}
		}

		((DefaultGraphModel)getModel()).cellsChanged(all);
	}

	@Override
	public void beginUpdate()
	{
		_selection = getSelectionCells();
	}

	@Override
	public void endUpdate()
	{
		Object[] selection = _selection;
		if (selection != null)
		{
			setSelectionCells(selection);
		}
	}

	@Override
	public JComponent getComponent()
	{
		return this;
	}

	@Override
	public BufferedImage getImage()
	{
		return getImage(Color.WHITE, 0);
	}

	@Override
	public void layoutGraph(Runnable callback)
	{
		doLayoutGraph(callback);
	}

	@Override
	public void select(List<Object> objectArg)
	{
		// Replacing the selection fires valueChanged; the cells are then scrolled into view.
		getSelectionModel().setSelectionCells(objectArg.toArray());

		scrollToVisible(objectArg);
	}

	@Override
	public void scrollToVisible(List<Object> objectArg)
	{
		// Builds the union of the screen bounds of all cells that have bounds. Each rectangle is
		// cloned first because toScreen scales the rectangle it is given.
		Rectangle2D total = null;
		for (Object cell : objectArg)
		{
			Rectangle2D bounds = getCellBounds(cell);
			if (bounds != null)
			{
				bounds = toScreen((Rectangle2D)bounds.clone());

				if (total == null)
				{
					total = bounds;
				}
				else
				{
					total = total.createUnion(bounds);
				}
			}
		}

		// No cell has bounds, so there is nothing to scroll to.
		if (total == null)
		{
			return;
		}

		final Rectangle from = getVisibleRect();
		final Rectangle to = total.getBounds();
		if (from.equals(to))
		{
			return;
		}

		final long start = System.currentTimeMillis();

		// A timer thread computes each frame and hands the scroll to the Swing event thread,
		// cancelling itself after the last frame.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				long now = System.currentTimeMillis();

				// Finish
				if (start + ANIMATION_DURATION < now)
				{
					timer.cancel();
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							// The last frame scrolls to the exact target, since the stepped factor
							// need not land on 1.
							scrollRectToVisible(to);
						}
					});
				}
				else
				{
					// Calculate new rectangle
					double factor = ((now - start) / (double)ANIMATION_DURATION);

					// Linear step between the visible rectangle and the target. Example: from x =
					// 0 to x = 300, at 150 ms the factor is 0.5 and x is 150.
					final Rectangle current = new Rectangle((int)(from.getX() + (to.getX() - from.getX()) * factor), (int)(from.getY() + (to.getY() - from.getY()) * factor), (int)(from.getWidth() + (to.getWidth() - from.getWidth()) * factor), (int)(from.getHeight() + (to.getHeight() - from.getHeight()) * factor));

					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							scrollRectToVisible(current);
						}
					});
				}
			}
		}, 0l, ANIMATION_INTERVAL);
	}

	@Override
	public void dispose()
	{
		ToolTipManager.sharedInstance().unregisterComponent(this);
	}

	private void style(final JGraphRelation<T> source)
	{
		AttributeMap attributes = source.getAttributes();

		// Resets to a solid black 1-pixel line first, so settings from an earlier style do not
		// survive when the style returns null.
		attributes.remove(GraphConstants.DASHPATTERN);

		GraphConstants.setLineWidth(attributes, 1.0f);
		GraphConstants.setLineColor(attributes, Color.BLACK);

		RelationStyle<T> style = _style;
		if (style != null)
		{
			Relation<T> relation = source.getRelation();

			// Line Color
			Color lineColor = style.getLineColor(relation);
			if (lineColor != null)
			{
				GraphConstants.setLineColor(attributes, lineColor);
			}

			// Line Width
			Float lineWidth = style.getLineWidth(relation);
			if (lineWidth != null)
			{
				GraphConstants.setLineWidth(attributes, lineWidth);
			}

			// Line Pattern
			float[] nums = style.getLineDashPattern(relation);
			// An empty dash array counts as none, which leaves the line solid.
			if (nums != null && nums.length > 0)
			{
				GraphConstants.setDashPattern(attributes, nums);
			}
		}
	}

	private void doLayoutGraph(final Runnable callback)
	{
		if (_layouting)
		{
			return;
		}

		try
		{
			_layouting = true;

			final Object[] cells = getRoots();

			// The facade sees the top-level cells, orders them by the comparator, treats edges as
			// directed, and skips unconnected, hidden and grouped cells.
			JGraphFacade facade = new JGraphFacade(this, cells, true);
			facade.setOrder(_comparator);
			facade.setDirected(true);
			facade.setIgnoresUnconnectedCells(true);
			facade.setIgnoresHiddenCells(true);
			facade.setIgnoresCellsInGroups(true);

			List<?> roots = facade.getRoots();
			// Without given roots, the facade searches for tree roots itself. These roots also
			// decide which edges are animated below.
			if (roots == null || roots.isEmpty())
			{
				facade.findTreeRoots();
				roots = facade.getRoots();
			}

			// Hierarchical layout oriented WEST, with 100 between ranks, 15 between cells of a
			// rank, and no gap between separate hierarchies.
			JGraphHierarchicalLayout layout = new JGraphHierarchicalLayout(true);
			layout.setFineTuning(true);
			layout.setOrientation(SwingConstants.WEST);
			layout.setInterHierarchySpacing(0.0d);
			layout.setInterRankCellSpacing(100.0d);
			layout.setIntraCellSpacing(15.0d);

			layout.run(facade);

			// Calculate new bounds
			final Map<?, ?> nestedMap = facade.createNestedMap(true, ANCHOR);
			// Maps each cell that gets target bounds to a pair of its current bounds and its
			// target bounds. The current bounds are cloned so the animation reads an unchanged
			// start.
			final Map<Object, Pair<Rectangle2D, Rectangle2D>> transitions = new HashMap<Object, Pair<Rectangle2D, Rectangle2D>>();
			for (Map.Entry<?, ?> entry : nestedMap.entrySet())
			{
				Object key = entry.getKey();

				Rectangle2D from = getCellBounds(key);
				Rectangle2D to = GraphConstants.getBounds((Map<?, ?>)entry.getValue());
				if (to != null)
				{
					transitions.put(key, Pair.create((Rectangle2D)from.clone(), to));
				}
			}

			for (final Map.Entry<Object, Pair<Rectangle2D, Rectangle2D>> entry : transitions.entrySet())
			{
				Rectangle2D to = entry.getValue().getValue();

				// Create total min x value of all cells overlapping my x range
				double val = to.getX();
				// Moves each target left to the smallest x among the other targets whose x range
				// overlaps it, so cells stacked in one column share a left edge. Example: A at x
				// 100 with width 80 and B at x 120 with width 40 overlap, so B moves to 100. The
				// rectangle is the one held in nestedMap, so the final edit keeps the shift.
				for (Map.Entry<Object, Pair<Rectangle2D, Rectangle2D>> test : transitions.entrySet())
				{
					if (entry == test)
					{
						continue;
					}

					Rectangle2D else_ = test.getValue().getValue();
					if (else_.getX() + else_.getWidth() > to.getX() && else_.getX() < to.getX() + to.getWidth())
					{
						val = Math.min(val, else_.getX());
					}
				}

				to.setFrame(val, to.getY(), to.getWidth(), to.getHeight());
			}

			// Remove entries without change
			for (Iterator<Map.Entry<Object, Pair<Rectangle2D, Rectangle2D>>> it = transitions.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<Object, Pair<Rectangle2D, Rectangle2D>> transition = it.next();
				// Cells whose target equals their start need no animation.
				if (transition.getValue().getKey().equals(transition.getValue().getValue()))
				{
					it.remove();
				}
			}

			if (transitions.isEmpty())
			{
				// When nothing moves, the flag is cleared and the callback runs at once on the
				// calling thread, without editing the model.
				_layouting = false;

				if (callback != null)
				{
					callback.run();
				}

				return;
			}

			// Setup animation
			final GraphModel model = getModel();
			final GraphLayoutCache mapping = getGraphLayoutCache();
			// Views of the edges touching the roots, refreshed each frame so those edges follow
			// their moving ends.
			final Object[] edges = DefaultGraphModel.getEdges(model, roots.toArray()).toArray();
			final CellView[] context = mapping.getMapping(edges);
			final long start = System.currentTimeMillis();

			final Timer timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					long now = System.currentTimeMillis();

					// Finish
					if (start + ANIMATION_DURATION < now)
					{
						// The flag is cleared here on the timer thread, before the final edit runs
						// on the event thread.
						_layouting = false;
						timer.cancel();

						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								for (Object cell : edges)
								{
									((Edge)cell).getAttributes().remove(GraphConstants.POINTS);
								}

								// Commits the layout's bounds to the model in one edit. Until now
								// only the views' rectangles were moved.
								mapping.edit(nestedMap);

								if (callback != null)
								{
									callback.run();
								}
							}
						});
					}
					else
					{
						// Calculate new bounds
						final double factor = ((now - start) / (double)ANIMATION_DURATION);

						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								for (Map.Entry<Object, Pair<Rectangle2D, Rectangle2D>> entry : transitions.entrySet())
								{
									Object key = entry.getKey();
									Pair<Rectangle2D, Rectangle2D> pair = entry.getValue();

									Rectangle2D from = pair.getKey();
									Rectangle2D to = pair.getValue();

									Rectangle2D bounds = getCellBounds(key);
									if (bounds != null)
									{
										// Moves the cell's current bounds rectangle in place along
										// the line from start to target; for example, a factor of
										// 0.5 puts it halfway. The model is not edited until the
										// last frame.
										bounds.setFrame(from.getX() + (to.getX() - from.getX()) * factor, from.getY() + (to.getY() - from.getY()) * factor, from.getWidth() + (to.getWidth() - from.getWidth()) * factor, from.getHeight() + (to.getHeight() - from.getHeight()) * factor);
									}
								}

								mapping.update(context);
								repaint();
							}
						});
					}
				}
			}, 0l, ANIMATION_INTERVAL);

		}
		catch (RuntimeException ignore)
		{
			// Clears the flag so later layouts can run. The callback is not called in this case.
			_layouting = false;
		}
	}

	@Override
	public void valueChanged(GraphSelectionEvent eventArg)
	{
		List<GraphNode<T>> value = new ArrayList<GraphNode<T>>();

		for (Object cell : eventArg.getCells())
		{
			// Only nodes newly added to the selection are passed on, so a change that only removes
			// cells sends an empty list.
			if (cell instanceof GraphNode<?> && eventArg.isAddedCell(cell))
			{
				value.add((GraphNode<T>)cell);
			}
		}

		// Notify listener
		for (GraphListener<T> listener : new ArrayList<GraphListener<T>>(_listener))
		{
			listener.onSelect(value);
		}
	}

	@Override
    @SuppressWarnings("unchecked")
	public void mouseClicked(final MouseEvent eventArg)
	{
		// The popup trigger is checked on click, press and release because platforms raise it on
		// different events.
		if (eventArg.isPopupTrigger())
		{
		    popupRequested(eventArg);
		}
		else if (eventArg.getButton() == MouseEvent.BUTTON1 && eventArg.getClickCount() == 2)
		{
			// A left double-click on a node or a group is reported and consumed; other cells are
			// ignored.
			int x = eventArg.getX();
			int y = eventArg.getY();

			Object cell = getFirstCellForLocation(x, y);
			if (cell instanceof GraphNode<?>)
			{
				GraphNode<T> node = (GraphNode<T>)cell;
				for (GraphListener<T> listener : new ArrayList<GraphListener<T>>(_listener))
				{
					listener.onDoubleClick(node);
				}
				eventArg.consume();
			}
			else if (cell instanceof GraphGroup<?>)
			{
				GraphGroup<T> node = (GraphGroup<T>)cell;
				for (GraphListener<T> listener : new ArrayList<GraphListener<T>>(_listener))
				{
					listener.onDoubleClick(node);
				}
				eventArg.consume();
			}
		}
	}

	@Override
	public void mouseEntered(final MouseEvent eventArg)
	{
	}

	@Override
	public void mouseExited(final MouseEvent eventArg)
	{
	}

	@Override
	public void mousePressed(final MouseEvent eventArg)
	{
		if (eventArg.isPopupTrigger())
		{
		    popupRequested(eventArg);
		}
	}

	@Override
	public void mouseReleased(final MouseEvent eventArg)
	{
		if (eventArg.isPopupTrigger())
		{
		    popupRequested(eventArg);
		}
	}

	@SuppressWarnings("unchecked")
    void popupRequested(final MouseEvent eventArg)
	{	
        // Load node
        Object eventCell = getFirstCellForLocation(eventArg.getX(), eventArg.getY());
        if (!(eventCell instanceof GraphNode<?>))
        {
            eventCell = null;
        }
        
        // Load all selected nodes
        List<GraphNode<T>> selected = new ArrayList<GraphNode<T>>();
        for (Object node : getSelectionCells())
        {
            if (node instanceof GraphNode<?>)
            {
                selected.add((GraphNode<T>)node);
            }
        }
        
        // Right-clicking a node outside the selection makes it the only selected node, so the menu
        // acts on what was clicked.
        if (eventCell != null && !selected.contains(eventCell))
        {
            selected.clear();
            selected.add((GraphNode<T>)eventCell);
            setSelectionCell(eventCell);
        }
	    
	    // With no node under the pointer and none selected, no listener is called and the event is
	    // not consumed.
	    if (!selected.isEmpty())
	    {
    		// Notify listener
    		for (GraphListener<T> listener : new ArrayList<GraphListener<T>>(_listener))
    		{
    			listener.onContextMenu(selected, eventArg.getX(), eventArg.getY());
    		}
    		
    		eventArg.consume();
	    }
	}
}
