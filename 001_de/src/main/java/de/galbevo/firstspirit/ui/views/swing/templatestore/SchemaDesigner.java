/*
 * Shows a Schema as a jgraph diagram inside a lazily created panel, and passes key, mouse-click
 * and wheel input on the graph to the ActionContext, which consumes an event when it reports it
 * handled it. Each setSchema builds a new graph and model. It then reapplies the grid,
 * usable-attributes and column-name settings read from SchemaSettingsAgent, plus the last enabled
 * flag, and swaps the scroll pane on the event dispatch thread. getComponent must have run before
 * setSchema, because the deferred swap adds to that panel. storeState and restoreState carry the
 * selection across a rebuild by keeping the user objects of selected tree-node cells.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.agency.SchemaSettingsAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.ActionContext;
import de.galbevo.or.schema.Schema;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jgraph.JGraph;
import org.jgraph.event.GraphModelEvent;
import org.jgraph.event.GraphModelListener;
import org.jgraph.event.GraphSelectionEvent;
import org.jgraph.event.GraphSelectionListener;

public class SchemaDesigner {
	public static final String SCHEMA_DESIGNER_GRAPH = "SchemaDesigner.graph";
	private final ActionContext _context;
	private Schema _schema;
	private SchemaGraph _schemaGraph;
	/**
	 * Created and registered with the agent only on the first updateView, so later schema changes
	 * don't add a second listener; its callbacks act on whichever graph is current.
	 */
	private SchemaSettingsAgent.Listener.Adapter _settingsListener;
	private JComponent _component;
	private WheelingScrollPane _scrollPane;
	/**
	 * Kept so that a newly built graph gets the same editability; false until setEnabled is
	 * called.
	 */
	private boolean _enabled;
	/**
	 * Holds at most one selection snapshot; restoreState takes and clears it with getAndSet, so a
	 * snapshot is applied at most once.
	 */
	private AtomicReference<DesignerState> _state;



	public SchemaDesigner(final ActionContext context) {
		_context = context;
		_state = new AtomicReference<>();
	}



	public JComponent getComponent() {
		if (_component == null) {
			_component = createComponent();
		}
		return _component;
	}



	private JComponent createComponent() {
		return new JPanel(new BorderLayout(0, 0));
	}



	public Schema getSchema() {
		return _schema;
	}



	public void setSchema(final Schema schema) {
		_schema = schema;
		updateView();
	}



	/**
	 * The graph is assigned first because each update method below does nothing while _schemaGraph
	 * is null.
	 */
	private void updateView() {
		_schemaGraph = createSchemaGraph();
		startListeningToSettings();
		updateShowGrid();
		updateShowUsableAttributesOnly();
		updateCollapseLanguageDependentColumnNames();
		setEnabled(_enabled);
		// Deferred to the event dispatch thread; the previous scroll pane is removed first so that
		// only the newest graph stays in the panel.
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (_scrollPane != null) {
					_component.remove(_scrollPane);
				}
				_scrollPane = new WheelingScrollPane(_schemaGraph);
				_component.add(_scrollPane, BorderLayout.CENTER);
				_component.updateUI();
			}
		});
	}



	private void startListeningToSettings() {
		if (_settingsListener == null) {
			_settingsListener = new SchemaSettingsAgent.Listener.Adapter() {
				@Override
				public void onShowGridChanged() {
					updateShowGrid();
				}



				@Override
				public void onShowUsableAttributesOnly() {
					updateShowUsableAttributesOnly();
				}



				@Override
				public void onCollapseLanguageDependentColumnNamesChanged() {
					updateCollapseLanguageDependentColumnNames();
				}
			};
			final SchemaSettingsAgent schemaSettingsAgent = _context.requireSpecialist(SchemaSettingsAgent.TYPE);
			schemaSettingsAgent.addListener(_settingsListener);
		}
	}



	/**
	 * Unlike the other two settings, this flag is also pushed into the ActionContext, not only
	 * into the graph.
	 */
	private void updateShowUsableAttributesOnly() {
		if (_schemaGraph != null) {
			final boolean usableAttributesOnly = _context.requireSpecialist(SchemaSettingsAgent.TYPE).getShowUsableAttributesOnly();
			_schemaGraph.setShowUsableAttributesOnly(usableAttributesOnly);
			_context.setShowUsableAttributesOnly(usableAttributesOnly);
		}
	}



	private void updateCollapseLanguageDependentColumnNames() {
		if (_schemaGraph != null) {
			final boolean collapseLanguageDependentColumnNames = _context.requireSpecialist(SchemaSettingsAgent.TYPE).getCollapseLanguageDependentColumnNames();
			_schemaGraph.setCollapseLanguageDependentColumnNames(collapseLanguageDependentColumnNames);
		}
	}



	/**
	 * One setting drives both grid snapping and grid drawing.
	 */
	private void updateShowGrid() {
		if (_schemaGraph != null) {
			final boolean showGrid = _context.requireSpecialist(SchemaSettingsAgent.TYPE).getShowGrid();
			_schemaGraph.setGridEnabled(showGrid);
			_schemaGraph.setGridVisible(showGrid);
		}
	}



	/**
	 * May be called before any schema is set; the flag is stored and applied again in updateView.
	 */
	public void setEnabled(final boolean enabled) {
		_enabled = enabled;
		if (_schemaGraph != null) {
			_schemaGraph.setEditable(enabled);
		}
	}



	private SchemaGraph createSchemaGraph() {
		final SchemaGraphModel model = new SchemaGraphModel(_context, _schema);
		final SchemaGraph graph = new SchemaGraph(_context, model);
		graph.setGridMode(JGraph.DOT_GRID_MODE);

		graph.addGraphSelectionListener(new GraphSelectionListener() {
			@Override
			public void valueChanged(final GraphSelectionEvent event) {
				_context.onSelectionChanged();
			}
		});

		// Both press and release are forwarded, so the context sees two strokes per key;
		// getKeyStrokeForEvent marks the release stroke as onKeyRelease, which tells them apart.
		graph.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				onKey(e);
			}



			@Override
			public void keyReleased(final KeyEvent e) {
				onKey(e);
			}
		});

		graph.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				onMouse(e);
			}
		});

		graph.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(final MouseWheelEvent e) {
				onMouseWheel(e);
			}
		});

		model.addGraphModelListener(new GraphModelListener() {
			@Override
			public void graphChanged(final GraphModelEvent e) {
				_context.onGraphChanged();
			}
		});

		GuiUtil.setGuiTestName(graph, SCHEMA_DESIGNER_GRAPH);
		return graph;
	}



	/**
	 * Only unit-scroll wheel events reach the context; block scrolling and events already consumed
	 * are left to the scroll pane.
	 */
	private void onMouseWheel(final MouseWheelEvent e) {
		if (!e.isConsumed() && MouseWheelEvent.WHEEL_UNIT_SCROLL == e.getScrollType()) {
			final int rotation = e.getWheelRotation();
			final int modifiers = e.getModifiersEx();
			if (_context.onWheel(rotation, modifiers)) {
				e.consume();
			}
		}
	}



	/**
	 * Right is tested first through GuiUtil, then middle, and any other button counts as left. The
	 * screen point is converted to graph coordinates and truncated, so (12.7, 3.2) becomes (12,
	 * 3).
	 */
	private void onMouse(final MouseEvent e) {
		if (_schemaGraph != null && !e.isConsumed()) {
			final int clicks = e.getClickCount();
			final Point2D graphPoint = _schemaGraph.fromScreen(e.getPoint());

			final ActionContext.Button button;
			if (GuiUtil.isRightMouseButton(e)) {
				button = ActionContext.Button.RIGHT;
			}
			else if (SwingUtilities.isMiddleMouseButton(e)) {
				button = ActionContext.Button.MIDDLE;
			}
			else {
				button = ActionContext.Button.LEFT;
			}

			final int modifiers = e.getModifiersEx();
			final Point schemaPoint = new Point((int)graphPoint.getX(), (int)graphPoint.getY());
			if (_context.onClick(button, clicks, schemaPoint, modifiers)) {
				e.consume();
			}
		}
	}



	private void onKey(final KeyEvent e) {
		if (!e.isConsumed()) {
			final KeyStroke strokeForEvent = KeyStroke.getKeyStrokeForEvent(e);
			if (_context.onKeyStroke(strokeForEvent)) {
				e.consume();
			}
		}
	}



	public SchemaGraph getGraph() {
		return _schemaGraph;
	}



	/**
	 * Only cells that are DefaultMutableTreeNode are recorded, by their user object; each call
	 * replaces any earlier snapshot.
	 */
	public void storeState() {
		if (_schemaGraph != null) {
			final DesignerState state = new DesignerState();
			final Object[] selectedCells = _schemaGraph.getSelectionCells();
			for(Object selectionCell : selectedCells) {
				if(selectionCell instanceof DefaultMutableTreeNode) {
					state.addSelectedCell(((DefaultMutableTreeNode)selectionCell).getUserObject());
				}
			}
			_state.set(state);
		}
	}



	/**
	 * The snapshot is cleared even when there is no graph, so a stale selection is never applied
	 * to a later graph.
	 */
	public void restoreState() {
		final DesignerState state = _state.getAndSet(null);
		if (_schemaGraph != null && state != null) {
			for (final Object selectedCell : state.selectedCells) {
				_schemaGraph.addSelection(selectedCell);
			}
		}
	}



	/**
	 * A HashSet keeps each user object once and does not keep selection order.
	 */
	private static class DesignerState {
		final Set<Object> selectedCells = new HashSet<>();



		public void addSelectedCell(final Object selectionCell) {
			selectedCells.add(selectionCell);
		}
	}
}
