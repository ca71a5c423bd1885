/*
 * Keeps a JGraph model and a ModifiableWorkflow in step. The constructor initialises the workflow
 * and builds state, activity and transition cells from it. The overridden handle methods then
 * mirror later graph inserts, removals, attribute changes and connection changes back into the
 * workflow. The shared _cellsMap links each workflow element to its cell and is filled by
 * handleInsert, so cells must be inserted before transitions can resolve their ports. While
 * _settingUp is true, inserts and connections only update the graph and the map, not the workflow,
 * because those elements already exist there. acceptsSource and acceptsTarget limit edges to
 * running between an activity and a state.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.AbstractWorkflowCell;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.ActivityCell;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.StateCell;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.TransitionEdge;
import de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.WorkflowPort;
import de.galbevo.firstspirit.workflow.model.Activity;
import de.galbevo.firstspirit.workflow.model.ModifiableWorkflow;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Transition;
import de.galbevo.firstspirit.workflow.model.WorkflowElement;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.Edge;
import org.jgraph.graph.GraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.Port;

/**
 * The {@code DefaultGraphModel} for the {@code workflow} view.
 *
 */
public class WorkflowGraphModel extends DefaultGraphModel {
    private static final long serialVersionUID = 1;

    private final SpecialistsBroker _broker;

    private final ModifiableWorkflow _workflow;

    /**
     * Maps each workflow element to its cell. It is filled in handleInsert and emptied in
     * handleRemove, and is used both to find ports for transitions in setUp and to check in
     * handleConnection that a port belongs to a cell of this model.
     */
    private final Map<WorkflowElement, GraphCell> _cellsMap;

    /**
     * True only while the constructor runs setUp; handleInsert and handleConnection check it to
     * skip writing back to the workflow.
     */
    private final AtomicBoolean _settingUp;

    /**
     * Holds the cells recognised by the most recent handleInsert call with a non-null array; each
     * such call replaces the list rather than appending to it.
     */
    private ArrayList<DefaultGraphCell> _lastCells;

    public WorkflowGraphModel(SpecialistsBroker broker, ModifiableWorkflow workflow) {
        _broker = broker;
        _workflow = workflow;

        _cellsMap = new HashMap<WorkflowElement, GraphCell>();
        _settingUp = new AtomicBoolean(false);

        // initiate workflow
        _workflow.init();

        // setup graph
        _settingUp.set(true);
        // The flag is reset in finally so that a failure in setUp does not leave later graph edits
        // unwritten to the workflow.
        try {
            setUp();
        } finally {
            _settingUp.set(false);
        }
    }

    /**
     * Builds the graph cells from the elements of the workflow.
     *
     */
    private void setUp() {
        // add states and activities
        List<StateCell> stateCells = new ArrayList<StateCell>();
        for (Iterator<? extends State> states = _workflow.states(); states.hasNext(); ) {
            stateCells.add(new StateCell(_broker, states.next()));
        }

        // States and activities are inserted before any transition, and each insert passes through
        // handleInsert, which registers the cells in _cellsMap; the transition loop below relies
        // on that map to find source and target cells. Empty lists skip the insert call.
        if (!stateCells.isEmpty()) {
            insert(stateCells.toArray(), null, null, null, null);
        }

        List<ActivityCell> activityCells = new ArrayList<ActivityCell>();
        for (Iterator<? extends Activity> activities = _workflow.activities(); activities.hasNext(); ) {
            activityCells.add(new ActivityCell(_broker, activities.next()));
        }

        if (!activityCells.isEmpty()) {
            insert(activityCells.toArray(), null, null, null, null);
        }

        List<TransitionEdge> transitionEdges = new ArrayList<TransitionEdge>();
        ConnectionSet connectionSet = new ConnectionSet();

        for (Iterator<? extends Transition> transitions = _workflow.transitions(); transitions.hasNext(); ) {
            Transition transition = transitions.next();

            TransitionEdge transitionEdge = new TransitionEdge(_broker, transition);
            transitionEdges.add(transitionEdge);

            // stored port: 0 = west, 1 = east, 2 = north, 3 = south
            Port sourcePort = null;
            // If a transition's source is null or has no cell, sourcePort stays null and the edge
            // is left unconnected at that end.
            if (transition.getSource() != null) {
                AbstractWorkflowCell<?> cell = (AbstractWorkflowCell<?>) _cellsMap.get(transition.getSource());
                if (cell != null) {
                    // The stored orientation picks one of the cell's four ports. Any other value,
                    // such as the no-port value written by handleConnection, falls back to the
                    // east port.
                    Integer port = (Integer) transition.getProperty("transition.port.source");
                    switch (port) {
                        case Transition.PROPERTY_VALUE_WEST_PORT:
                            sourcePort = cell.getWestPort();
                            break;
                        case Transition.PROPERTY_VALUE_EAST_PORT:
                            sourcePort = cell.getEastPort();
                            break;
                        case Transition.PROPERTY_VALUE_NORTH_PORT:
                            sourcePort = cell.getNorthPort();
                            break;
                        case Transition.PROPERTY_VALUE_SOUTH_PORT:
                            sourcePort = cell.getSouthPort();
                            break;
                        default:
                            sourcePort = cell.getEastPort();
                            break;
                    }
                }
            }

            Port targetPort = null;
            if (transition.getTarget() != null) {
                AbstractWorkflowCell<?> cell = (AbstractWorkflowCell<?>) _cellsMap.get(transition.getTarget());
                if (cell != null) {
                    // Works as for the source, but unknown values fall back to the west port, the
                    // side opposite the source default.
                    Integer port = (Integer) transition.getProperty("transition.port.target");
                    switch (port) {
                        case Transition.PROPERTY_VALUE_WEST_PORT:
                            targetPort = cell.getWestPort();
                            break;
                        case Transition.PROPERTY_VALUE_EAST_PORT:
                            targetPort = cell.getEastPort();
                            break;
                        case Transition.PROPERTY_VALUE_NORTH_PORT:
                            targetPort = cell.getNorthPort();
                            break;
                        case Transition.PROPERTY_VALUE_SOUTH_PORT:
                            targetPort = cell.getSouthPort();
                            break;
                        default:
                            targetPort = cell.getWestPort();
                            break;
                    }
                }
            }

            // With both ends known, the edge is connected at once. With one end known, only that
            // end is connected, and the boolean tells ConnectionSet whether the port is the
            // source. With neither, the edge is inserted loose.
            if (targetPort != null && sourcePort != null) {
                connectionSet.connect(transitionEdge, sourcePort, targetPort);
            } else if (sourcePort != null) {
                connectionSet.connect(transitionEdge, sourcePort, true);
            } else if (targetPort != null) {
                connectionSet.connect(transitionEdge, targetPort, false);
            }
        }

        if (!transitionEdges.isEmpty()) {
            // The ConnectionSet is passed as null when no transition found a port. toBack moves
            // the edges behind the cells in the model's order.
            insert(transitionEdges.toArray(), null, connectionSet.isEmpty() ? null : connectionSet, null, null);
            toBack(transitionEdges.toArray());
        }
    }

    /**
     * Return the associated graph cell for workflow element
     *
     * @param workflowElement the workflow element
     * @return the corresponding graph cell
     */
    public GraphCell getCellForWorkflowElement(WorkflowElement workflowElement) {
        // Returns null for an element that has no cell in this model, for example one removed or
        // never inserted.
        return _cellsMap.get(workflowElement);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object[] handleInsert(Object[] cells) {
        // Outside setup, each new element is first added to the workflow. The element returned by
        // insertActivity, insertState or insertTransition replaces the cell's user object, so the
        // map key and the cell refer to the instance the workflow returned. Cells of other types
        // go to the superclass without being tracked or listed in _lastCells.
        if (cells != null) {
            _lastCells = new ArrayList<DefaultGraphCell>(cells.length);
            for (Object cell : cells) {
                if (cell instanceof ActivityCell) {
                    ActivityCell activityCell = (ActivityCell) cell;
                    Activity activity = activityCell.getActivity();
                    if (!_settingUp.get()) {
                        activity = _workflow.insertActivity(activity);
                        activityCell.setUserObject(activity);
                    }
                    _cellsMap.put(activity, activityCell);
                    _lastCells.add(activityCell);
                } else if (cell instanceof StateCell) {
                    StateCell stateCell = (StateCell) cell;
                    State state = stateCell.getState();
                    if (!_settingUp.get()) {
                        state = _workflow.insertState(state);
                        stateCell.setUserObject(state);
                    }
                    _cellsMap.put(state, stateCell);
                    _lastCells.add(stateCell);
                } else if (cell instanceof TransitionEdge) {
                    TransitionEdge transitionEdge = (TransitionEdge) cell;
                    Transition transition = transitionEdge.getTransition();
                    if (!_settingUp.get()) {
                        transition = _workflow.insertTransition(transition);
                        transitionEdge.setUserObject(transition);
                    }
                    _cellsMap.put(transition, transitionEdge);
                    _lastCells.add(transitionEdge);
                }
            }
        }
        return super.handleInsert(cells);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object[] handleRemove(Object[] cells) {
        // Each removed state, activity or transition is deleted from the workflow and dropped from
        // _cellsMap; unlike handleInsert, this step does not check the setup flag.
        if (cells != null) {
            for (Object cell : cells) {
                if (cell instanceof ActivityCell) {
                    Activity activity = ((ActivityCell) cell).getActivity();
                    _workflow.removeActivity(activity);
                    _cellsMap.remove(activity);
                } else if (cell instanceof StateCell) {
                    State state = ((StateCell) cell).getState();
                    _workflow.removeState(state);
                    _cellsMap.remove(state);
                } else if (cell instanceof TransitionEdge) {
                    Transition transition = ((TransitionEdge) cell).getTransition();
                    _workflow.removeTransition(transition);
                    _cellsMap.remove(transition);
                }
            }
        }
        return super.handleRemove(cells);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Map handleAttributes(Map nested) {
        if (nested != null) {
            for (Object key : nested.keySet()) {
                // Only the top-left corner of a moved or resized state or activity is stored, as
                // an integer Point taken from its bounds; the size is not saved.
                if (key instanceof StateCell) {
                    _workflow.setProperty(((StateCell) key).getState(), "state.location",
                        GraphConstants.getBounds((Map) nested.get(key)).getBounds().getLocation());
                } else if (key instanceof ActivityCell) {
                    _workflow.setProperty(((ActivityCell) key).getActivity(), "activity.location",
                        GraphConstants.getBounds((Map) nested.get(key)).getBounds().getLocation());
                } else if (key instanceof TransitionEdge) {
                    List pointList = GraphConstants.getPoints((Hashtable) nested.get(key));
                    TransitionEdge transitionEdge = (TransitionEdge) key;

                    if (pointList != null) {
                        // a single point only: keep the edge's current points
                        if (pointList.size() == 1) {
                            // Overwrites the single point inside the change map itself, so the
                            // superclass applies the edge's existing points and the workflow's
                            // stored points stay unchanged.
                            GraphConstants.setPoints((Map) nested.get(key),
                                GraphConstants.getPoints(transitionEdge.getAttributes()));
                        } else {
                            // if there are points for this edge, set this as new "points"
                            Point2D[] points = new Point2D[pointList.size()];
                            // Each list entry is cast to Point2D. For three entries (start, one
                            // bend, end), the stored array has length three.
                            for (int i = 0; i < pointList.size(); i++) {
                                points[i] = (Point2D) pointList.get(i);
                            }
                            _workflow.setProperty(transitionEdge.getTransition(), "transition.points", points);
                        }
                    }

                    // The label position is written for every attribute change of a transition
                    // edge, whether or not its points changed.
                    Point2D labelPos = GraphConstants.getLabelPosition((Map) nested.get(key));
                    _workflow.setProperty(transitionEdge.getTransition(), "transition.labelPos", labelPos);
                }
            }
        }
        return super.handleAttributes(nested);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleConnection(ConnectionSet.Connection connection, boolean establish) {
        // During setup the connections come from the workflow itself, so nothing is written back
        // to it.
        if (!_settingUp.get()) {
            TransitionEdge transitionEdge = (TransitionEdge) connection.getEdge();

            WorkflowPort newPort = (WorkflowPort) connection.getPort();
            DefaultGraphCell parent = newPort != null ? (DefaultGraphCell) newPort.getParent() : null;

            int orientation = Transition.PROPERTY_VALUE_NO_PORT;
            WorkflowElement element = null;
            if (parent != null) {
                // get the object
                element = (WorkflowElement) parent.getUserObject();
                // A port with no parent, as on a disconnect, or with a parent that is not a cell
                // of this model counts as no element. The transition is then unlinked at that end,
                // and its orientation stays the no-port value.
                if (_cellsMap.get(element) == null) {
                    element = null;
                } else {
                    orientation = newPort.getOrientation();
                }
            }

            if (connection.isSource()) {
                _workflow.linkTransitionToSource(transitionEdge.getTransition(), element);
            } else {
                _workflow.linkTransitionToTarget(transitionEdge.getTransition(), element);
            }

            // The orientation saved here is what setUp reads back to choose the port when the
            // graph is built again.
            String type = connection.isSource() ? "transition.port.source" : "transition.port.target";
            _workflow.setProperty(transitionEdge.getTransition(), type, orientation);
        }
        super.handleConnection(connection, establish);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean acceptsSource(Object edge, Object port) {
        // A disconnect at this end, shown by a null port, is always accepted.
        if (port == null) {
            // disconnect
            return true;
        }

        DefaultPort targetPort = (DefaultPort) ((Edge) edge).getTarget();
        DefaultPort sourcePort = (DefaultPort) port;
        Object source = sourcePort.getParent();

        // While the other end is still loose, any state or activity may be the source. Otherwise
        // the two ends must be one activity and one state, so state-to-state and
        // activity-to-activity edges are refused.
        if (targetPort == null) {
            return source instanceof ActivityCell || source instanceof StateCell;
        }

        Object target = targetPort.getParent();
        return ((source instanceof ActivityCell) && (target instanceof StateCell))
            || ((source instanceof StateCell) && (target instanceof ActivityCell));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean acceptsTarget(Object edge, Object port) {
        if (port == null) {
            // disconnect
            return true;
        }

        DefaultPort sourcePort = (DefaultPort) ((Edge) edge).getSource();
        DefaultPort targetPort = (DefaultPort) port;
        Object target = targetPort.getParent();

        // Mirrors acceptsSource with the roles of source and target swapped.
        if (sourcePort == null) {
            return target instanceof ActivityCell || target instanceof StateCell;
        }

        Object source = sourcePort.getParent();
        return ((source instanceof ActivityCell) && (target instanceof StateCell))
            || ((source instanceof StateCell) && (target instanceof ActivityCell));
    }

    /**
     * The list of the last inserted cells
     *
     * @return last inserted cells, {@code null} if nothing was inserted yet.
     */
    public List<DefaultGraphCell> getLastCells() {
        // Returns the model's own list, which the next insert replaces.
        return _lastCells;
    }
}
