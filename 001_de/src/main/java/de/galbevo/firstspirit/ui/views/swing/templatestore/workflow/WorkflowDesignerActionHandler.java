/*
 * Turns the workflow designer's edit commands, mouse clicks, wheel turns and keystrokes into
 * changes on a JGraph-based workflow graph. Each EditAction gets a lazily created Swing action
 * whose keystroke is registered for lookup. All of these actions lead through onAction to one
 * handler per command. Selection changes keep the first two selected cells as source and target,
 * and a click stores a location. The handlers for new activities, states and transitions read
 * these to place the new cell and connect it with a transition. Action enablement, the undo
 * history, zoom limits and an optional properties sheet are refreshed after changes, and the
 * workflow and graph are fetched from the host on every call.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.AbstractSpecialistsBroker;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.client.print.view.dialogs.DefaultPrintDialog;
import de.galbevo.firstspirit.ui.common.History;
import de.galbevo.firstspirit.ui.properties.AbstractSubjectBasedPropertiesModel;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;
import de.galbevo.firstspirit.ui.properties.swing.PropertiesDialog;
import de.galbevo.firstspirit.ui.properties.swing.sheet.PropertiesSheetView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.AbstractWorkflowCell;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.ActivityCell;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.CellPropertiesModelFactory;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.StateCell;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.TransitionEdge;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.ActivityImpl;
import de.galbevo.firstspirit.workflow.model.ModifiableWorkflow;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.StateImpl;
import de.galbevo.firstspirit.workflow.model.Transition;
import de.galbevo.firstspirit.workflow.model.TransitionImpl;
import de.galbevo.firstspirit.workflow.model.WorkflowImpl;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.undo.UndoableEdit;

import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;
import org.jgraph.graph.Port;

public class WorkflowDesignerActionHandler extends AbstractSpecialistsBroker implements ActionContext {
  /**
   * Upper and lower bounds for the graph scale; zooming clamps to them, and the zoom actions
   * disable at them.
   */
  private static final double SCALE_MAX = 10.0;
  private static final double SCALE_MIN = 0.1; // 10%

  private final SpecialistsBroker _broker;
  private final WorkflowDesignerHost _designerHost;
  /**
   * Filled lazily by get together with _keyStrokes, so a keystroke only triggers an action once
   * that action has been requested.
   */
  private final EnumMap<EditAction, Action> _actions;
  private final Map<KeyStroke, EditAction> _keyStrokes;
  /**
   * Click point set by onClick; the new-element handlers snap it, use it once and reset it to
   * null.
   */
  private Point _location;
  /**
   * First and second selected cells, kept by onSelectionChanged; new elements connect to them.
   */
  private GraphCell _source;
  private GraphCell _target;
  /**
   * One properties model per concrete cell class, reused by switching its subject; the sheet view
   * and the dialog share it.
   */
  private HashMap<Class<?>, AbstractSubjectBasedPropertiesModel<?>> _propertyModels;
  private History<UndoableEdit> _history;
  private final LocalizationAgent _localizationAgent;
  /**
   * Whether editing is allowed; set only through setEnabled and read by the enablement updates.
   */
  private boolean _enabled;
  /**
   * Set after a cut or copy; paste is enabled only when both this flag and _enabled hold.
   */
  private boolean _pasteEnabled;
  private PropertiesSheetView _propertiesSheetView;
  /**
   * Localized text that the sheet and the dialog show when no model is set.
   */
  private String _emptyText;

  /**
   * Constructor for WorkflowDesignerActionHandler.
   *
   * @param broker The SpecialistsBroker.
   * @param designerHost The host of the workflow designer.
   */
  public WorkflowDesignerActionHandler(final SpecialistsBroker broker, final WorkflowDesignerHost designerHost) {
    _broker = broker;
    // Every action title, tooltip and initial element name is localized through this agent.
    _localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
    _designerHost = designerHost;
    _actions = new EnumMap<>(EditAction.class);
    _keyStrokes = new HashMap<>();
    _propertyModels = new HashMap<>();
    // History created with the capacity argument 100; it is reset whenever setEnabled is called.
    _history = new History<>(100);
    _emptyText = _localizationAgent.getMessage("fs-resource.gui.ui.views.PropertiesEditor_noSelection");
  }

  /**
   * Creates an embeddable view to display the selected cell's properties.
   *
   * @return The embeddable properties view.
   */
  public JComponent createPropertiesView() {
    _propertiesSheetView = new PropertiesSheetView(_broker, _emptyText);
    final JComponent component = _propertiesSheetView.getComponent();

    // Fills the new view from the current selection right away instead of waiting for the next
    // selection change.
    updatePropertiesView();

    return component;
  }

  /**
   * Drops the embeddable properties view.
   */
  public void dropPropertiesView() {
    // With the field null, updatePropertiesView and setEnabled skip the sheet.
    _propertiesSheetView = null;
  }

  private void updatePropertiesView() {
    if (_propertiesSheetView != null) {
      final GraphCell cell = getSelectedCell();
      // The model is shown only for a single selection. getWorkflowGraph is reached only after a
      // cell was found, which means the graph exists, so it cannot throw here.
      if (cell != null && getWorkflowGraph().getSelectionCount() == 1) {
        _propertiesSheetView.setModel(getPropertiesModel(cell));
      } else {
        // A null model makes the sheet show the empty text.
        _propertiesSheetView.setModel(null);
      }
    }
  }

  /**
   * Set enabled state to the edit-actions.
   *
   * @param enable true if the designer is allowed to edit the workflow
   */
  public void setEnabled(final boolean enable) {
    // Stored first because the update calls below read _enabled.
    _enabled = enable;
    // Clearing the history means edits made before a mode change cannot be undone afterwards.
    _history.reset();
    get(EditAction.NEW_ACTIVITY).setEnabled(enable);
    get(EditAction.NEW_STATE).setEnabled(enable);
    get(EditAction.NEW_TRANSITION).setEnabled(enable);
    get(EditAction.PRINT).setEnabled(true);
    // Print was enabled above in either mode; the remaining actions are recomputed from the
    // selection, the clipboard flag, the history and the scale.
    updateSelectionDependentActions();
    updatePasteAction();
    updateHistoryActions();
    updateZoomActions();
    if (_propertiesSheetView != null) {
      _propertiesSheetView.setEditable(_enabled);
    }
  }

  private void updatePasteAction() {
    get(EditAction.PASTE).setEnabled(_enabled && _pasteEnabled);
  }

  private void updateSelectionDependentActions() {
    final WorkflowGraph workflowGraph = _designerHost.getWorkflowGraph();
    // A graph that is not yet created counts as an empty selection.
    final int selectionCount = workflowGraph == null ? 0 : workflowGraph.getSelectionCount();
    // Copy, cut and remove need edit mode and at least one selected cell. Properties needs exactly
    // one cell and also works read-only.
    final boolean hasSelections = selectionCount > 0;
    get(EditAction.COPY).setEnabled(_enabled && hasSelections);
    get(EditAction.CUT).setEnabled(_enabled && hasSelections);
    get(EditAction.REMOVE).setEnabled(_enabled && hasSelections);
    get(EditAction.PROPERTIES).setEnabled(selectionCount == 1);
    updatePropertiesView();
  }

  private void updateZoomActions() {
    final WorkflowGraph workflowGraph = _designerHost.getWorkflowGraph();
    // Without a graph the scale counts as 0, which enables zoom-normal and zoom-in and disables
    // zoom-out. At a bound such as 10.0, zoom-in is disabled because 10.0 < 10.0 is false.
    final double scale = workflowGraph == null ? 0 : workflowGraph.getScale();
    get(EditAction.ZOOM_NORMAL).setEnabled(scale != 1.0);
    get(EditAction.ZOOM_IN).setEnabled(scale < SCALE_MAX);
    get(EditAction.ZOOM_OUT).setEnabled(scale > SCALE_MIN);
  }

  /**
   * Creates the action on first request and registers its keystroke at the same time; if two
   * EditActions share a keystroke, the one requested later wins in the lookup.
   */
  public Action get(final EditAction editAction) {
    if (!_actions.containsKey(editAction)) {
      _actions.put(editAction, new DelegatingEditAction(editAction));
      _keyStrokes.put(editAction.getKeyStroke(), editAction);
    }
    return _actions.get(editAction);
  }

  public Point getLocation() {
    return _location;
  }

  public void setLocation(final Point location) {
    _location = location;
  }

  public GraphCell getSource() {
    return _source;
  }

  public GraphCell getTarget() {
    return _target;
  }

  public ModifiableWorkflow getWorkflow() {
    return _designerHost.getWorkflow();
  }

  /**
   * Throws instead of returning null so handlers need no null check; getSelectedCell catches the
   * exception and returns null.
   */
  public WorkflowGraph getWorkflowGraph() throws IllegalStateException {
    final WorkflowGraph workflowGraph = _designerHost.getWorkflowGraph();
    if (workflowGraph == null) {
      throw new IllegalStateException("Action invoked when workflow graph is not initialized.");
    }
    return workflowGraph;
  }

  private GraphCell getSelectedCell() {
    try {
      final WorkflowGraph workflowGraph = getWorkflowGraph();

      // A selection that is not a GraphCell, including no selection at all, yields null.
      final Object o = workflowGraph.getSelectionCell();
      if (!(o instanceof GraphCell)) {
        return null;
      }
      return (GraphCell) o;
    } catch (IllegalStateException e) {
      return null;
    }
  }

  /**
   * Single dispatch point for every DelegatingEditAction; id and actionCommand are used only by
   * the clipboard handlers, which rebuild an ActionEvent from them.
   */
  public void onAction(final EditAction action, final int id, final String actionCommand) {
    switch (action) {
      case NEW_ACTIVITY:
        onNewActivity();
        break;
      case NEW_STATE:
        onNewState();
        break;
      case NEW_TRANSITION:
        onNewTransition();
        break;
      case PROPERTIES:
        onProperties();
        break;
      case UNDO:
        onUndo();
        break;
      case REDO:
        onRedo();
        break;
      case CUT:
        onCut(id, actionCommand);
        break;
      case COPY:
        onCopy(id, actionCommand);
        break;
      case PASTE:
        onPaste(id, actionCommand);
        break;
      case REMOVE:
        onRemove();
        break;
      case ZOOM_NORMAL:
        onZoomNormal();
        break;
      case ZOOM_IN:
        onZoomIn();
        break;
      case ZOOM_OUT:
        onZoomOut();
        break;
      case PRINT:
        onPrint();
        break;
    }
  }

  private void onNewActivity() {
    final ModifiableWorkflow workflow = getWorkflow();
    final WorkflowGraph workflowGraph = getWorkflowGraph();
    Point2D location = getLocation();
    // The click location is snapped by the graph and consumed, so a later action without a new
    // click falls back to placement based on the source.
    if (location != null) {
      location = workflowGraph.snap(location);
      setLocation(null);
    }
    final GraphCell source = getSource();

    final String initName = _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.control.actions.NewActivityAction.InitName");

    final ActivityImpl activity = new ActivityImpl();
    final ActivityCell activityCell = new ActivityCell(_broker, activity);

    ConnectionSet connectionSet = null;
    TransitionEdge transitionEdge = null;
    // With neither a click nor a selected cell, the activity goes to the default location. The
    // other branches link it to the selected state or to the free end of a selected transition.
    if (source == null && location == null) {
      location = ActivityCell.DEFAULT_LOCATION;
    } else if (source instanceof StateCell) {
      // A selected state gets a new transition from it to the activity, starting with the default
      // points and the localized initial name.
      final Transition transition = new TransitionImpl();
      workflow.setProperty(transition, "transition.points", TransitionEdge.DEFAULT_POINTS);
      workflow.setProperty(transition, "name", initName);
      transitionEdge = new TransitionEdge(_broker, transition);

      if (location == null) {
        // Place the activity 110 units to the right of the source state and connect east port to
        // west port.
        location = (Point2D) ((StateCell) source).getState().getProperty("state.location");
        location.setLocation(location.getX() + 110.0, location.getY());
        connectionSet = new ConnectionSet(transitionEdge, ((StateCell) source).getEastPort(), activityCell.getWestPort());
      } else {
        // A click point is moved 40 left and 30 up before use, e.g. (200,100) becomes (160,70).
        // The cell is then updated so its center is current, and each side picks the port facing
        // the other.
        location.setLocation(location.getX() - 40.0, location.getY() - 30.0);
        workflow.setProperty(activity, "activity.location", location);
        activityCell.update();
        connectionSet = new ConnectionSet(transitionEdge, ((StateCell) source).getAppropriatePort(activityCell.getCenter()), activityCell.getAppropriatePort(((StateCell) source).getCenter()));
      }
    } else if (source instanceof TransitionEdge) {
      // For a selected transition, isSource decides which end is free. True attaches the activity
      // as source at points[0], false attaches it as target at the last point, and null means no
      // attachment and the default location.
      final Transition transition = ((TransitionEdge) source).getTransition();
      final Point2D[] points = (Point2D[]) transition.getProperty("transition.points");
      final Boolean isSource = isSource(transition, Activity.class);
      if (isSource != null) {
        if (location == null) {
          final Point2D last = points[(isSource) ? 0 : points.length - 1];
          workflow.setProperty(activity, "activity.location", last);
          activityCell.update();
          final Point2D next = points[(isSource) ? 1 : points.length - 2];
          // The neighbouring point is shifted by the offset from the end point to the activity
          // center, e.g. end (100,50) and center (130,70) move next from (60,50) to (90,70), and
          // the port facing it is chosen.
          next.setLocation(next.getX() + activityCell.getCenter().getX() - last.getX(), next.getY() + activityCell.getCenter().getY() - last.getY());
          final Port port = activityCell.getAppropriatePort(next);
          connectionSet = new ConnectionSet(source, port, isSource);
          // The stored location is then adjusted to the chosen port instead of staying at the end
          // point.
          location = activityCell.adjustToPort(port);
        } else {
          workflow.setProperty(activity, "activity.location", location);
          activityCell.update();
          final Point2D next = points[(isSource) ? 1 : points.length - 2];
          // Same shift as above, but measured from the click point, which stays the location.
          next.setLocation(next.getX() + activityCell.getCenter().getX() - location.getX(), next.getY() + activityCell.getCenter().getY() - location.getY());
          connectionSet = new ConnectionSet(source, activityCell.getAppropriatePort(next), isSource);
        }
      } else {
        location = ActivityCell.DEFAULT_LOCATION;
      }
    }
    // Name and location are set after the branches so every path, including the default one, ends
    // with them; location is written again even where a branch already stored it.
    workflow.setProperty(activity, "name", initName);
    workflow.setProperty(activity, "activity.location", location);

    final List<Language> languages = _broker.requireSpecialist(LanguageAgent.TYPE).getLanguages();
    for (final Language language : languages) {
      // One name property per project language, keyed by name_ plus the language abbreviation, all
      // starting with the same initial name.
      workflow.setProperty(activity, "name_" + language.getAbbreviation(), initName);
    }

    final GraphModel model = workflowGraph.getModel();
    // Updated before insertion so the cell reflects the properties just set.
    activityCell.update();
    if (transitionEdge != null) {
      // Edge and cell go into one insert call together with the connection set, so both appear in
      // the model along with their link.
      model.insert(new Object[]{transitionEdge, activityCell}, null, connectionSet, null, null);
    } else {
      model.insert(new Object[]{activityCell}, null, connectionSet, null, null);
    }
    // Selection moves to the new cell alone.
    workflowGraph.clearSelection();
    workflowGraph.setSelectionCells(new Object[]{activityCell});
  }

  private void onNewState() {
    final ModifiableWorkflow workflow = getWorkflow();
    final WorkflowGraph workflowGraph = Objects.requireNonNull(getWorkflowGraph());
    Point2D location = getLocation();
    if (location != null) {
      location = workflowGraph.snap(location);
      setLocation(null);
    }
    final GraphCell source = getSource();

    final String initName = _localizationAgent.getMessage("de.galbevo.firstspirit.workflow.control.actions.NewStateAction.InitName");

    final StateImpl s = new StateImpl();
    final StateCell sc = new StateCell(_broker, s);

    ConnectionSet connectionSet = null;
    TransitionEdge transitionEdge = null;
    // Mirrors onNewActivity with the roles swapped: a selected activity gets a transition to the
    // new state, the transition has an empty name, and the offsets are 130 to the right or
    // (-30,-30) from a click.
    if (source == null && location == null) {
      location = StateCell.DEFAULT_LOCATION;
    } else if (source instanceof ActivityCell) {
      final Transition t = new TransitionImpl();
      workflow.setProperty(t, "transition.points", TransitionEdge.DEFAULT_POINTS);
      workflow.setProperty(t, "name", "");
      transitionEdge = new TransitionEdge(_broker, t);

      if (location == null) {
        // This cast assumes the activity location is stored as a java.awt.Point.
        location = (Point) ((ActivityCell) source).getActivity().getProperty("activity.location");
        location.setLocation(location.getX() + 130.0, location.getY());
        connectionSet = new ConnectionSet(transitionEdge, ((ActivityCell) source).getEastPort(), sc.getWestPort());
      } else {
        // e.g. a click at (200,100) becomes (170,70) before the ports are chosen.
        location.setLocation(location.getX() - 30.0, location.getY() - 30.0);
        workflow.setProperty(s, "state.location", location);
        sc.update();
        connectionSet = new ConnectionSet(transitionEdge, ((ActivityCell) source).getAppropriatePort(sc.getCenter()), sc.getAppropriatePort(((ActivityCell) source).getCenter()));
      }
    } else if (source instanceof TransitionEdge) {
      final Transition transition = ((TransitionEdge) source).getTransition();
      final Point2D[] points = (Point2D[]) transition.getProperty("transition.points");
      // The type check here is against State, so a transition whose only connected end is already
      // a state gets no attachment.
      final Boolean isSource = isSource(transition, State.class);
      if (isSource != null) {
        if (location == null) {
          final Point2D last = points[(isSource) ? 0 : points.length - 1];
          workflow.setProperty(s, "state.location", last);
          sc.update();
          final Point2D next = points[(isSource) ? 1 : points.length - 2];
          next.setLocation(next.getX() + sc.getCenter().getX() - last.getX(), next.getY() + sc.getCenter().getY() - last.getY());
          final Port p = sc.getAppropriatePort(next);
          connectionSet = new ConnectionSet(source, p, isSource);
          location = sc.adjustToPort(p);
        } else {
          workflow.setProperty(s, "state.location", location);
          sc.update();
          final Point2D next = points[(isSource) ? 1 : points.length - 2];
          next.setLocation(next.getX() + sc.getCenter().getX() - location.getX(), next.getY() + sc.getCenter().getY() - location.getY());
          connectionSet = new ConnectionSet(source, sc.getAppropriatePort(next), isSource);
        }
      } else {
        location = StateCell.DEFAULT_LOCATION;
      }
    }
    workflow.setProperty(s, "state.location", location);
    workflow.setProperty(s, "name", initName);

    final List<Language> languages = _broker.requireSpecialist(LanguageAgent.TYPE).getLanguages();
    for (final Language language : languages) {
      workflow.setProperty(s, "name_" + language.getAbbreviation(), initName);
    }

    sc.update();
    final GraphModel model = workflowGraph.getModel();
    if (transitionEdge != null) {
      model.insert(new Object[]{transitionEdge, sc}, null, connectionSet, null, null);
    } else {
      model.insert(new Object[]{sc}, null, connectionSet, null, null);
    }
    workflowGraph.clearSelection();
    workflowGraph.setSelectionCells(new Object[]{sc});
  }

  /**
   * Returns false when the transition has no ends. Returns true when only the target is set and it
   * is not of the given type, and false when only the source is set and it is not of the given
   * type. Returns null in every other case, including both ends set. The result feeds
   * ConnectionSet's source flag.
   */
  private Boolean isSource(final Transition transition, final Class<?> type) {
    if (transition.getSource() == null && transition.getTarget() == null)
      return false;
    else if (transition.getSource() == null && transition.getTarget() != null) {
      if (!type.isInstance(transition.getTarget()))
        return true;
    } else if (transition.getSource() != null && transition.getTarget() == null) {
      if (!type.isInstance(transition.getSource()))
        return false;
    }
    return null;
  }

  private void onNewTransition() {
    final WorkflowGraph workflowGraph = getWorkflowGraph();
    Point2D location = getLocation();
    if (location != null) {
      location = workflowGraph.snap(location);
      setLocation(null);
    }
    final GraphCell source = getSource();
    final GraphCell target = getTarget();

    final TransitionImpl transition = new TransitionImpl();
    final TransitionEdge transitionEdge = new TransitionEdge(_broker, transition);
    Point begin = TransitionEdge.DEFAULT_POINTS[0];
    Point end = TransitionEdge.DEFAULT_POINTS[1];
    ConnectionSet connectionSet = null;
    // A free edge at a click is a horizontal 100-unit segment centered on it, e.g. a click at
    // (300,200) gives (250,200) to (350,200).
    if (source == null && target == null && location != null) {
      begin = new Point((int) location.getX() - 50, (int) location.getY());
      end = new Point((int) location.getX() + 50, (int) location.getY());
    } else if (source instanceof AbstractWorkflowCell && target == null) {
      final Port port = ((AbstractWorkflowCell) source).getEastPort();
      if (source instanceof StateCell) {
        // The free end is placed 50 units right of the source's east port.
        end = (Point) ((StateCell) source).getState().getProperty("state.location");
      } else if (source instanceof ActivityCell) {
        end = (Point) ((ActivityCell) source).getActivity().getProperty("activity.location");
      }
      final Point2D lp = GraphConstants.getOffset(port.getAttributes());
      // e.g. location (100,40) with port offset (60,20) puts the free end at (210,60).
      end.setLocation(end.getX() + lp.getX() + 50.0, end.getY() + lp.getY());
      connectionSet = new ConnectionSet(transitionEdge, port, true);
    } else if ((source instanceof StateCell && target instanceof ActivityCell) || (source instanceof ActivityCell && target instanceof StateCell)) {
      final AbstractWorkflowCell sourceCell = (AbstractWorkflowCell) source;
      final AbstractWorkflowCell targetCell = (AbstractWorkflowCell) target;
      connectionSet = new ConnectionSet(transitionEdge, sourceCell.getAppropriatePort(targetCell.getCenter()),
          targetCell.getAppropriatePort(sourceCell.getCenter()));
    }

    final ModifiableWorkflow workflow = getWorkflow();
    // Only the end point can differ from the default outside the click branch; begin stays at
    // DEFAULT_POINTS[0].
    workflow.setProperty(transition, "transition.points", new Point[]{begin, end});
    workflow.setProperty(transition, "name", "");
    transitionEdge.update();

    workflowGraph.getModel().insert(new Object[]{transitionEdge}, null, connectionSet, null, null);
    // Sent to the back so the new edge is drawn beneath the cells.
    workflowGraph.getModel().toBack(new Object[]{transitionEdge});
    workflowGraph.clearSelection();
    workflowGraph.setSelectionCells(new Object[]{transitionEdge});
  }

  private void onProperties() {
    final GraphCell cell = getSelectedCell();
    if (cell != null) {
      showPropertiesDialog(cell);
    }
  }

  private <T extends GraphCell> void showPropertiesDialog(final T cell) {
    final PropertiesModel propertiesModel = getPropertiesModel(cell);
    // The dialog is read-only unless editing is enabled; the host is notified and the sheet
    // refreshed only when the dialog was committed.
    final PropertiesDialog dialog = new PropertiesDialog(GuiUtil.getWindow(_designerHost.getComponent()), propertiesModel, _broker, _emptyText, _enabled);
    dialog.open();
    if (dialog.isCommitted()) {
      _designerHost.onPropertiesChanged();
      updatePropertiesView();
    }
  }

  public void onUndo() {
    // The history steps first, and the edit is applied only if it can still be undone; otherwise
    // the UI is not refreshed.
    final UndoableEdit edit = _history.undo();
    if (edit != null && edit.canUndo()) {
      edit.undo();
      updateHistoryActions();
      updatePropertiesView();
    }
  }

  public void onRedo() {
    final UndoableEdit edit = _history.redo();
    if (edit != null && edit.canRedo()) {
      edit.redo();
      updateHistoryActions();
      updatePropertiesView();
    }
  }

  public void onPrint() {
    final WorkflowGraph workflowGraph = getWorkflowGraph();
    // The workflow's name is handed to the graph's print properties before the dialog opens.
    workflowGraph.setPrintProperty(5, getWorkflow().getName());
    final DefaultPrintDialog dialog = new DefaultPrintDialog(JOptionPane.getFrameForComponent(_designerHost.getComponent()), workflowGraph);
    dialog.show();
  }

  private void onCut(final int id, final String actionCommand) {
    final WorkflowGraph workflowGraph = getWorkflowGraph();
    // Swing's TransferHandler actions work on the event source, so the graph is passed as the
    // source; the cut cells are then deselected.
    TransferHandler.getCutAction().actionPerformed(new ActionEvent(workflowGraph, id, actionCommand));
    workflowGraph.clearSelection();
    enablePaste();
  }

  private void onCopy(final int id, final String actionCommand) {
    final WorkflowGraph workflowGraph = getWorkflowGraph();
    TransferHandler.getCopyAction().actionPerformed(new ActionEvent(workflowGraph, id, actionCommand));
    enablePaste();
  }

  private void enablePaste() {
    _pasteEnabled = true;
    updatePasteAction();
  }

  private void onPaste(final int id, final String actionCommand) {
    final WorkflowGraph workflowGraph = getWorkflowGraph();
    final ModifiableWorkflow workflow = getWorkflow();
    final WorkflowGraphModel model = workflowGraph.getModel();
    // After pasting, the model reports the cells it has just inserted. Each user object is
    // announced to the workflow's observers, and the pasted cells become the selection.
    TransferHandler.getPasteAction().actionPerformed(new ActionEvent(workflowGraph, id, actionCommand));
    final List<DefaultGraphCell> cells = model.getLastCells();
    if (cells != null) {
      for (final DefaultGraphCell cell : cells) {
        ((WorkflowImpl) workflow).notifyObservers(cell.getUserObject());
      }
      workflowGraph.clearSelection();
      workflowGraph.setSelectionCells(cells.toArray(new DefaultGraphCell[cells.size()]));
    }
  }

  private void onRemove() {
    final WorkflowGraph graph = getWorkflowGraph();
    if (!graph.isSelectionEmpty()) {
      // getDescendants adds the children of the selected cells, so these are removed together with
      // them.
      final Object[] cells = graph.getDescendants(graph.getSelectionCells());
      // Remove stays disabled until the next selection update enables it again.
      graph.getModel().remove(cells);
      get(EditAction.REMOVE).setEnabled(false);
    }
  }

  private void onZoomNormal() {
    getWorkflowGraph().setScale(1.0);
    updateZoomActions();
  }

  private void onZoomIn() {
    final WorkflowGraph workflowGraph = getWorkflowGraph();
    // Steps of 0.1, clamped to the bounds, e.g. 9.95 gives 10.0, after which updateZoomActions
    // disables zoom-in.
    final double s = Math.min(workflowGraph.getScale() + 0.1, SCALE_MAX);
    workflowGraph.setScale(s);
    updateZoomActions();
  }

  private void onZoomOut() {
    final WorkflowGraph workflowGraph = getWorkflowGraph();
    // e.g. 0.15 gives 0.1 instead of 0.05.
    final double s = Math.max(workflowGraph.getScale() - 0.1, SCALE_MIN);
    workflowGraph.setScale(s);
    updateZoomActions();
  }

  <T extends GraphCell> PropertiesModel getPropertiesModel(final T cell) {
    // Models are created on first use per concrete class by the cell itself, which must implement
    // CellPropertiesModelFactory; other cell types throw IllegalArgumentException.
    if (!_propertyModels.containsKey(cell.getClass())) {
      if (!(cell instanceof CellPropertiesModelFactory)) {
        throw new IllegalArgumentException("Unsupported cell type '" + cell.getClass() + "'.");
      }
      _propertyModels.put(cell.getClass(), ((CellPropertiesModelFactory) cell).createPropertyModel(_broker));
    }
    final AbstractSubjectBasedPropertiesModel<T> propertiesModel = (AbstractSubjectBasedPropertiesModel<T>) _propertyModels.get(cell.getClass());
    // The shared model is pointed at this cell, so an earlier caller holding the same model now
    // sees this subject.
    propertiesModel.setSubject(cell);
    return propertiesModel;
  }

  //region ActionContext implementation

  @Override
  public boolean onClick(final Button button, final int clickCount, final Point location, final int modifiers) {
    // Returns true when the click was handled. A left single click clears the stored location. A
    // left double click stores it and fires the properties action. A right single click stores it
    // and opens the context menu, so actions chosen there can use it.
    switch (button) {
      case LEFT:
        if (clickCount == 1) {
          _location = null;
        } else if (clickCount == 2) {
          _location = location;
          get(EditAction.PROPERTIES).actionPerformed(new ActionEvent(this, 0, null, modifiers));
          return true;
        }
        break;
      case RIGHT:
        if (clickCount == 1) {
          _location = location;
          _designerHost.showContextMenu(_location);
          return true;
        }
        break;
    }
    return false;
  }

  @Override
  public boolean onWheel(final int amount, final int modifiersEx) {
    // Only Ctrl plus the wheel zooms, and each wheel unit is one 0.1 step. For example, amount 3
    // zooms out three times and -2 zooms in twice, while 0 changes nothing but is still reported
    // as handled.
    if ((MouseEvent.CTRL_DOWN_MASK & modifiersEx) == 0) {
      return false;
    }
    if (amount > 0) {
      for (int count = 0; count < amount; count++) {
        onZoomOut();
      }
    } else {
      for (int count = amount; count < 0; count++) {
        onZoomIn();
      }
    }
    return true;
  }

  @Override
  public void onGraphChanged() {
    updatePropertiesView();
    _designerHost.onGraphChanged();
  }

  @Override
  public boolean onKeyStroke(final KeyStroke keyStroke) {
    // Only keystrokes of actions already created through get are found, since both maps are filled
    // together there.
    final EditAction editAction = _keyStrokes.get(keyStroke);
    if (editAction == null) {
      return false;
    }
    final Action action = _actions.get(editAction);
    if (action == null) {
      throw new UnsupportedOperationException("Unsupported action '" + editAction + "'.");
    }
    // A disabled action lets the keystroke pass on unhandled.
    if (!action.isEnabled()) {
      return false;
    }
    action.actionPerformed(new ActionEvent(this, 0, null, keyStroke.getModifiers()));
    return true;
  }

  @Override
  public void onSelectionChanged() {
    updateSelectionDependentActions();

    final Object[] selection = getWorkflowGraph().getSelectionCells();
    // The first selected cell becomes the source and the second the target, so selection order
    // matters for new transitions.
    switch (selection == null ? 0 : selection.length) {
      case 0:
        _source = null;
        _target = null;
        break;
      case 1:
        _source = (GraphCell) selection[0];
        _target = null;
        break;
      case 2:
        _source = (GraphCell) selection[0];
        _target = (GraphCell) selection[1];
        break;
      // With three or more selected cells, the target is cleared and the previous source is kept.
      default:
        _target = null;
    }
  }

  @Override
  public void onUndoableEdit(final UndoableEdit edit) {
    // Only edits that can be undone are recorded.
    if (edit.canUndo()) {
      _history.add(edit);
      updateHistoryActions();
    }
  }

  private void updateHistoryActions() {
    get(EditAction.UNDO).setEnabled(_enabled && _history.hasUndo());
    get(EditAction.REDO).setEnabled(_enabled && _history.hasRedo());
  }
  //endregion

  @Override
  public <S> S requestSpecialist(final SpecialistType<S> type) {
    // Lets this handler act as a broker by forwarding requests to the wrapped one.
    return _broker.requestSpecialist(type);
  }

  /**
   * Swing action wrapping one EditAction, with a localized name, a tooltip followed by the
   * keystroke text in parentheses, and an accelerator; performing it forwards to onAction.
   */
  private class DelegatingEditAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final EditAction _editAction;

    public DelegatingEditAction(final EditAction editAction) {
      _editAction = editAction;

      final KeyStroke keyStroke = editAction.getKeyStroke();
      final String name = _localizationAgent.getMessage(editAction.getTitleKey());
      final String keyText = KeymapUtil.getKeystrokeDisplayText(keyStroke);
      final String tooltip = _localizationAgent.getMessage(editAction.getTooltipKey()) + " (" + keyText + ")";

      putValue(Action.NAME, name);
      putValue(Action.SHORT_DESCRIPTION, tooltip);
      putValue(Action.ACCELERATOR_KEY, keyStroke);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      // A null event maps to id 0 and an empty command.
      onAction(_editAction, e == null ? 0 : e.getID(), e == null ? "" : e.getActionCommand());
    }
  }

  /**
   * Supplies the workflow, its graph and the Swing component. getWorkflowGraph may return null
   * before the graph is set up; the update methods treat that as empty, and the handlers turn it
   * into an IllegalStateException.
   */
  public interface WorkflowDesignerHost {
    ModifiableWorkflow getWorkflow();

    WorkflowGraph getWorkflowGraph();

    JComponent getComponent();

    void showContextMenu(Point location);

    void onGraphChanged();

    void onPropertiesChanged();
  }
}
