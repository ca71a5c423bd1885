/*
 * Shows a workflow as an editable graph inside a lazily created panel and passes the graph's
 * mouse, key, wheel, selection, model and undo events on to the ActionContext. getComponent must
 * be called before setWorkflow, because setWorkflow rebuilds the graph and later puts it into that
 * panel inside a new scroll pane on the event thread. The remembered enabled flag and the grid
 * setting are applied again to each rebuilt graph. storeState and restoreState keep the selection
 * as workflow objects rather than graph cells, so it can be put back after a rebuild creates new
 * cells.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.agency.WorkflowSettingsAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.workflow.model.ModifiableWorkflow;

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
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jgraph.JGraph;
import org.jgraph.event.GraphModelEvent;
import org.jgraph.event.GraphModelListener;
import org.jgraph.event.GraphSelectionEvent;
import org.jgraph.event.GraphSelectionListener;
import org.jgraph.graph.GraphCell;

/**
 * Visual representation of workflow structure.
 *
 */
public class WorkflowDesigner {
  /**
   * Name given to each created graph through GuiUtil.setGuiTestName so UI tests can find it.
   */
  public static final String WORKFLOW_DESIGNER_GRAPH = "WorkflowDesigner.graph";

  private final ActionContext _context;
  /**
   * Created on first getComponent call; the deferred view swap in updateView adds to it, so it
   * must exist by then.
   */
  private JComponent _component;
  /**
   * Holds the scroll pane currently in the panel; it is removed and replaced on each rebuild.
   */
  private JScrollPane _scrollPane;
  private ModifiableWorkflow _workflow;
  private WorkflowGraph _workflowGraph;
  /**
   * Kept separately so a graph created later gets the same editability as the one it replaces.
   */
  private boolean _enabled;
  private WorkflowSettingsAgent.Listener.Adapter _settingsListener;
  /**
   * Holds at most one selection snapshot; restoreState takes it out and leaves null behind.
   */
  private AtomicReference<DesignerState> _state;

  public WorkflowDesigner(final ActionContext context) {
    _context = context;
    _state = new AtomicReference<DesignerState>();
  }

  /**
   * Lazily creates the panel and returns the same instance on every later call.
   */
  public JComponent getComponent() {
    if(_component == null) {
      _component = createComponent();
    }
    return _component;
  }

  /**
   * Starts empty; updateView places the graph's scroll pane in CENTER.
   */
  private JComponent createComponent() {
    final JPanel panel = new JPanel(new BorderLayout(0, 0));
    return panel;
  }

  /**
   * Returns the cell of the graph (element the workflow consists of) located in the given position. If there is no
   * cell associated with the given location the method returns <code>null</code>.
   *
   * @param location the position of the cell to return
   *
   * @return the cell associated with the given position (location)
   */
  public GraphCell getCellAt(final Point2D location) {
    // Before the first setWorkflow there is no graph, so every location yields null.
    if(_workflowGraph == null) {
      return null;
    }

    return (GraphCell)_workflowGraph.getFirstCellForLocation(location.getX(), location.getY());
  }

  public ModifiableWorkflow getWorkflow() {
    return _workflow;
  }

  /**
   * Each call builds a completely new graph and model, even for the same workflow.
   */
  public void setWorkflow(final ModifiableWorkflow workflow) {
    _workflow = workflow;

    updateView();
  }

  public WorkflowGraph getGraph() {
    return _workflowGraph;
  }

  /**
   * The graph field is replaced at once, but the visible swap happens later on the event thread,
   * so getGraph can return a graph that is not yet displayed.
   */
  private void updateView() {
    final WorkflowSettingsAgent settingsAgent = _context.requireSpecialist(WorkflowSettingsAgent.TYPE);
    _workflowGraph = createWorkflowGraph();

    _settingsListener = new WorkflowSettingsAgent.Listener.Adapter() {
      public void onShowGridChanged() {
        updateShowGrid();
      }
    };
    settingsAgent.addListener(_settingsListener);
    // A new WorkflowGraph starts non-editable, so the stored flag must be reapplied here.
    setEnabled(_enabled);

    // Runs on the event dispatch thread; _component must already exist or the add fails.
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      public void run() {
        if(_scrollPane != null) {
          _component.remove(_scrollPane);
        }

        _scrollPane = new WheelingScrollPane(_workflowGraph);
        _component.add(_scrollPane, BorderLayout.CENTER);

        // Refreshes the panel so the new scroll pane is laid out and painted.
        _component.updateUI();
      }
    });
  }

  /**
   * A single setting drives both grid flags, so turning it on both shows the grid and enables it
   * on the graph.
   */
  private void updateShowGrid() {
    if(_workflowGraph != null) {
      final boolean showGrid = _context.requireSpecialist(WorkflowSettingsAgent.TYPE).getShowGrid();
      _workflowGraph.setGridEnabled(showGrid);
      _workflowGraph.setGridVisible(showGrid);
    }
  }

  public void setEnabled(boolean enabled) {
    _enabled = enabled;
    if(_workflowGraph != null) {
      _workflowGraph.setEditable(enabled);
    }
  }

  private WorkflowGraph createWorkflowGraph() {
    final WorkflowGraphModel model = new WorkflowGraphModel(_context, _workflow);
    final WorkflowGraph graph = new WorkflowGraph(_context, model);
    graph.setGridMode(JGraph.DOT_GRID_MODE);
    // Only an Observable workflow feeds element changes to the graph's update method; otherwise
    // cells are not refreshed from the model.
    if(_workflow instanceof Observable) {
      ((Observable)_workflow).addObserver(graph);
    }

    // Every model change notifies the context first and then clears the selection on the graph
    // currently held in the field.
    graph.getModel().addGraphModelListener(new GraphModelListener() {
      public void graphChanged(final GraphModelEvent e) {
        _context.onGraphChanged();
        _workflowGraph.clearSelection();
      }
    });

    graph.getModel().addUndoableEditListener(new UndoableEditListener() {
      public void undoableEditHappened(final UndoableEditEvent undoableEditEvent) {
        onUndoableEditHappened(undoableEditEvent);
      }
    });

    graph.addGraphSelectionListener(new GraphSelectionListener() {
      public void valueChanged(final GraphSelectionEvent graphSelectionEvent) {
        _context.onSelectionChanged();
      }
    });

    // Both pressed and released events are forwarded, so onKeyStroke sees two strokes per
    // keypress, one of them a release stroke.
    graph.addKeyListener(new KeyAdapter() {
      public void keyPressed(final KeyEvent keyEvent) {
        onKey(keyEvent);
      }

      public void keyReleased(final KeyEvent keyEvent) {
        onKey(keyEvent);
      }
    });

    // Only completed clicks are forwarded; presses, releases and drags stay with JGraph.
    graph.addMouseListener(new MouseAdapter() {
      public void mouseClicked(final MouseEvent mouseEvent) {
        onMouse(mouseEvent);
      }
    });

    graph.addMouseWheelListener(new MouseWheelListener() {
      public void mouseWheelMoved(final MouseWheelEvent wheelEvent) {
        onMouseWheel(wheelEvent);
      }
    });

    GuiUtil.setGuiTestName(graph, WORKFLOW_DESIGNER_GRAPH);
    return graph;
  }

  /**
   * Only unit (line-wise) scrolling goes to the context, and the event is consumed only when the
   * context returns true; block scrolls and declined events are left unconsumed.
   */
  private void onMouseWheel(final MouseWheelEvent wheelEvent) {
    if(!wheelEvent.isConsumed()
      && MouseWheelEvent.WHEEL_UNIT_SCROLL == wheelEvent.getScrollType()
      && _context.onWheel(wheelEvent.getWheelRotation(), wheelEvent.getModifiersEx()))
        wheelEvent.consume();
  }

  private void onMouse(final MouseEvent mouseEvent) {
    if(_workflowGraph == null || mouseEvent.isConsumed()) {
      return;
    }

    final int clickCount = mouseEvent.getClickCount();

    // fromScreen maps view pixels to graph coordinates by undoing the zoom; at scale 2 a click at
    // (200, 100) becomes (100, 50).
    final Point2D p = _workflowGraph.fromScreen(mouseEvent.getPoint());

    // The right button is tested first, then middle, and everything else, including no button,
    // maps to LEFT.
    final ActionContext.Button button;
    if(GuiUtil.isRightMouseButton(mouseEvent)) {
      button = ActionContext.Button.RIGHT;
    } else if(SwingUtilities.isMiddleMouseButton(mouseEvent)) {
      button = ActionContext.Button.MIDDLE;
    } else {
      button = ActionContext.Button.LEFT;
    }
    final int modifiers = mouseEvent.getModifiersEx();
    // The graph coordinates are truncated to int, so (100.9, 50.2) becomes (100, 50).
    if(_context.onClick(button, clickCount, new Point((int)p.getX(), (int)p.getY()), modifiers)) {
      mouseEvent.consume();
    }
  }


  private void onKey(KeyEvent e) {
    if(e.isConsumed()) {
      return;
    }

    final KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(e);
    if(_context.onKeyStroke(keyStroke)) {
      e.consume();
    }
  }

  /**
   * Edits that cannot be undone are dropped and never reach the context.
   */
  private void onUndoableEditHappened(final UndoableEditEvent undoableEditEvent) {
    if(undoableEditEvent.getEdit().canUndo()) {
      _context.onUndoableEdit(undoableEditEvent.getEdit());
    }
  }

  /**
   * Without a graph this does nothing and keeps any earlier snapshot; otherwise it replaces the
   * snapshot with the user objects of the selected tree-node cells.
   */
  public void storeState() {
    if(_workflowGraph != null) {
      DesignerState state = new DesignerState();
      final Object[] cells = _workflowGraph.getSelectionCells();

      for(Object cell : cells) {
        if(cell instanceof DefaultMutableTreeNode) {
          state.addSelectedCell(((DefaultMutableTreeNode)cell).getUserObject());
        }
      }

      _state.set(state);
    }
  }

  public void restoreState() {
    // getAndSet(null) makes a snapshot usable only once; a second restoreState finds null and
    // changes nothing.
    DesignerState state = _state.getAndSet(null); // Atomar
    if(_workflowGraph != null && state != null) {
      // Selection is added to, not replaced, so cells selected before the call stay selected.
      for(Object cell : state.selectedCells) {
        _workflowGraph.addSelection(cell);
      }
    }
  }


  /**
   * A set, so a user object selected twice is stored once.
   */
  private class DesignerState {
    final Set<Object> selectedCells = new HashSet<Object>();

    public void addSelectedCell(final Object userObject) {
      selectedCells.add(userObject);
    }
  }
}
