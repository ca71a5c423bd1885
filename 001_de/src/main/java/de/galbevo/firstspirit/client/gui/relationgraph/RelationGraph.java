/*
 * Shows a graph of relations between model objects taken from a RelationModel, with a toolbar on
 * top, the scrollable graph in the middle and a status bar with progress and cancel below.
 * Expanding, collapsing and refreshing each run as a ManagerCallingThread held by a
 * SynchronizedMutableThread, and a new request is dropped while an earlier one still counts as
 * running. Per-object state lives in the _nodes and _relations maps of DTOs, which record which
 * relations are shown and which remain; remaining ones are stood for by a group node labelled with
 * a count. setModel must be called once before anything can be expanded, and graph changes go
 * through the GraphAdapter between beginUpdate and endUpdate.
 */
package de.galbevo.firstspirit.client.gui.relationgraph;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.SuffixFileFilter;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.dialog.CMSFileChooser;
import de.galbevo.firstspirit.client.gui.StatusPanel;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphAdapter;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphGroup;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphGroupRelation;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphListener;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphNode;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.GraphRelation;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.jgraph.JGraphAdapter;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Swing panel that listens to its own GraphAdapter, so selection, double-click and context-menu
 * events from the drawn graph come back into the methods below and are forwarded to the model's
 * action handler or turned into expand jobs.
 */
public class RelationGraph<T> extends JPanel implements GraphListener<T> {

  /**
   * Passed to Logging as the category for every warning this panel logs.
   */
  private final static Class<?> LOGGER = RelationGraph.class;

  /**
   * Default for _sortLimit: from a longer relation list only the first 250 entries are sorted.
   */
  public static final int RELATIONS_SORT_LIMIT = 250;

  /**
   * Default for _groupSize, the number of relations per direction that one expand adds; also the
   * initial text of the group-size field.
   */
  public static final int GROUP_SIZE_DEFAULT = 10;

  /**
   * Scroll modes read by ExpandNodeThread after layout: SCROLL_NOT scrolls nowhere, SCROLL_ELEMENT
   * scrolls to the expanded node, SCROLL_NEW to every source and target it inserted.
   */
  public static final int SCROLL_NOT = 0;

  public static final int SCROLL_ELEMENT = 1;

  public static final int SCROLL_NEW = 2;

  /**
   * Zoom modes of ZoomButton: ZOOM_OUT multiplies the scale by 0.8, ZOOM_ORIGINAL resets it to 1,
   * ZOOM_IN multiplies it by 1.25 and ZOOM_FIT fits the graph into the viewport.
   */
  public static final int ZOOM_OUT = 0;

  public static final int ZOOM_ORIGINAL = 1;

  public static final int ZOOM_IN = 2;

  public static final int ZOOM_FIT = 3;

  /**
   * One DTO per model object, keyed by the object's equals and hashCode. A DTO and its graph node
   * are created before the node is inserted, so an entry here does not mean the node is on screen;
   * remove(DTO...) drops entries again when nodes leave the graph.
   */
  private final Map<T, GraphNodeDTO<T>> _nodes;

  /**
   * One DTO per relation, created when an expand picks the relation and dropped when its edge is
   * removed.
   */
  private final Map<Relation<T>, GraphRelationDTO<T>> _relations;

  private final SpecialistsBroker _broker;

  private final GraphAdapter<T> _graph;

  private final JProgressBar _progress;

  private final CancelAction _cancel;

  private final JPanel _buttons;

  private final JScrollPane _scrollPane;

  /**
   * The single background job slot; expand, collapse and refresh all check it before starting
   * their thread.
   */
  private final SynchronizedMutableThread _thread = new SynchronizedMutableThread();

  private RelationModel<T> _model;

  private RelationActionHandler<T> _actionHandler;

  private Comparator<T> _comparator;

  /**
   * Written by the GroupSize field on every caret change; 0 makes the expand loops take all
   * remaining relations at once.
   */
  private int _groupSize = GROUP_SIZE_DEFAULT;

  private int _sortLimit = RELATIONS_SORT_LIMIT;

  /**
   * Any value other than SCROLL_ELEMENT or SCROLL_NEW leaves the focus list empty, so nothing is
   * scrolled.
   */
  private int _scrollMode = SCROLL_ELEMENT;

  /**
   * Identity marker for context menus: onContextMenu compares with == and adds a JSeparator in its
   * place, so its empty actionPerformed is never reached through the menu.
   */
  public static final Action SEPARATOR_ACTION = new AbstractAction() {
    private static final long serialVersionUID = 1L;

    @Override
    public void actionPerformed(ActionEvent e) {
    }
  };

  /**
   * Builds the whole UI; the graph stays empty until setModel supplies a root.
   */
  public RelationGraph(final SpecialistsBroker broker) {
    // Must be assigned before the toolbar is built, since the button constructors fetch their
    // tooltips through getString, which uses the broker.
    _broker = broker;
    _nodes = new HashMap<T, GraphNodeDTO<T>>();
    _relations = new HashMap<Relation<T>, GraphRelationDTO<T>>();
    _graph = new JGraphAdapter<T>();
    // Registers this panel for the adapter's selection, double-click and context-menu callbacks.
    _graph.add(this);

    setLayout(new BorderLayout());
    JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
    toolbar.setOpaque(false);
    toolbar.add(new LayoutAction());
    toolbar.add(new RefreshAction());
    toolbar.add(new ZoomButton(IconLibrary.zoomOutIcon, ZOOM_OUT));
    toolbar.add(new ZoomButton(IconLibrary.zoomOneToOneIcon, ZOOM_ORIGINAL));
    toolbar.add(new ZoomButton(IconLibrary.zoomInIcon, ZOOM_IN));
    toolbar.add(new ZoomButton(IconLibrary.zoomOneToOneIcon, ZOOM_FIT));
    toolbar.add(new ImageExportButton());
    toolbar.add(new GroupSize());
    // Placeholder panel that setModel fills with the model's toolbar actions.
    _buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    toolbar.add(_buttons);
    add(toolbar, BorderLayout.NORTH);

    _scrollPane = new JScrollPane(_graph.getComponent());
    // A 1-pixel line only on the top edge separates the graph from the toolbar.
    _scrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("activeCaptionBorder")));
    _scrollPane.getHorizontalScrollBar().setUnitIncrement(15);
    _scrollPane.getVerticalScrollBar().setUnitIncrement(15);
    add(_scrollPane, BorderLayout.CENTER);

    StatusPanel statusbar = new StatusPanel();
    _progress = new JProgressBar();
    _progress.setStringPainted(true);
    // Keeps the natural width and fixes the height at 18 pixels so the bar fits the status panel.
    _progress.setPreferredSize(new Dimension(_progress.getPreferredSize().width, 18));
    statusbar.add(_progress, true);
    // Starts disabled; setStopProcessEnabled turns it on only while a job runs.
    _cancel = new CancelAction();
    statusbar.add(_cancel);
    add(statusbar.getComponent(), BorderLayout.SOUTH);
  }

  /**
   * Sets the relation model and expands the root node.
   *
   * @param model The relation model to set.
   * @throws IllegalArgumentException If null was set.
   * @throws IllegalStateException If a model was already set.
   */
  public void setModel(final RelationModel<T> model) {
    if (model == null) {
      throw new IllegalArgumentException();
    }
    if (_model != null) {
      throw new IllegalStateException();
    }

    _model = model;
    // The comparator may be null, in which case sortRelations leaves every list in model order.
    _comparator = _model.getComparator();
    _actionHandler = _model.getActionHandler();
    _graph.setRenderer(_model.getRenderer());
    _graph.setStyle(_model.getStyle());
    _graph.setComparator(_comparator);

    // Clears the placeholder before adding this model's buttons.
    _buttons.removeAll();
    if (_actionHandler != null) {
      final Collection<Action> actions = _actionHandler.getToolbarActions();
      if (actions != null && !actions.isEmpty()) {
        for (final Action action : actions) {
          // The icon is used only when the action's SMALL_ICON really is an Icon; anything else
          // gives a button without icon.
          Object icon = action.getValue(Action.SMALL_ICON);
          if (!(icon instanceof Icon)) {
            icon = null;
          }
          StoreHoverButton btn = new StoreHoverButton(action, null, (Icon) icon);
          Object text = action.getValue(Action.NAME);
          if (text instanceof String) {
            btn.setToolTipText((String) text);
          }
          // Keeps the tooltip in step with later NAME changes of the action; the new value is cast
          // to String.
          action.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
              if (Action.NAME.equals(evt.getPropertyName())) {
                btn.setToolTipText((String) evt.getNewValue());
              }
            }
          });
          _buttons.add(btn);
        }
      }
    }

    // The root gets its DTO and is inserted as a single vertex with no neighbour before any
    // relation is read.
    final T root = _model.getRoot();
    final GraphNode<T> graphRoot = ensureNodeDTO(root).getNode();
    _graph.beginUpdate();
    try {
      _graph.insertVertex(graphRoot, null);
    } finally {
      _graph.endUpdate();
    }
    // Expansion waits until the panel is on screen; the listener removes itself on the first
    // SHOWING_CHANGED event that finds the panel showing, so the root is expanded only once.
    if (isShowing()) {
      expand(root);
    } else {
      addHierarchyListener(new HierarchyListener() {
        @Override
        public void hierarchyChanged(HierarchyEvent e) {
          if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) > 0 && isShowing()) {
            removeHierarchyListener(this);
            expand(root);
          }
        }
      });
    }
  }

  /**
   * Starts a RefreshGraphThread unless a job is running; while one runs, the call is silently
   * ignored.
   */
  public void refresh() {
    if (!_thread.isRunning()) {
      _thread.set(new RefreshGraphThread());
      _thread.start();
    }
  }

  /**
   * Queued on the event dispatch thread because background jobs call it too.
   */
  public void restyle() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        _graph.restyle();
      }
    });
  }

  /**
   * The callback is handed to layoutGraph; ExpandNodeThread uses it to scroll once positions are
   * final, LayoutAction and refresh pass null.
   */
  public void relayout(final Runnable callback) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        _graph.layoutGraph(callback);
      }
    });
  }

  /**
   * Sets the sort limit used for relations sort.
   *
   * @param sortLimit The new sort limit. Must be greater than 0.
   * @throws IllegalArgumentException If sort limit is lower than 1.
   */
  public void setSortLimit(final int sortLimit) {
    if (sortLimit <= 0) {
      throw new IllegalArgumentException();
    }
    _sortLimit = sortLimit;
  }

  /**
   * Sets the scroll mode. One of <code>SCROLL_NOT</code>, <code>SCROLL_ELEMENT</code> or
   * <code>SCROLL_NEW</code>.
   *
   * @param scrollMode The new scroll mode.
   */
  public void setScrollMode(final int scrollMode) {
    // Not validated; see the scroll mode constants for what other values do.
    _scrollMode = scrollMode;
  }

  public void dispose() {
    _graph.dispose();
  }

  /**
   * Expands both directions of an object that already has a DTO; an unknown object makes the
   * ExpandNodeThread constructor throw IllegalStateException on the calling thread. Ignored while
   * another job runs.
   */
  public void expand(final T object) {
    if (!_thread.isRunning()) {
      _thread.set(new ExpandNodeThread(object));
      _thread.start();
    }
  }

  /**
   * Same precondition as expand: the object needs a DTO, or getNodeDTO throws in the thread
   * constructor.
   */
  public void collapse(final T object) {
    if (!_thread.isRunning()) {
      _thread.set(new CollapseNodeThread(object));
      _thread.start();
    }
  }

  /**
   * Objects without a DTO are skipped; if none remain, select is not called and the current
   * selection stays.
   */
  public void selectNodes(final List<T> objects) {
    final List<Object> toSelect = new ArrayList<Object>();
    for (T current : objects) {
      if (_nodes.containsKey(current)) {
        toSelect.add(getNodeDTO(current).getNode());
      }
    }
    if (!toSelect.isEmpty()) {
      _graph.select(toSelect);
    }
  }

  public boolean containsNode(final T object) {
    return _nodes.containsKey(object);
  }

  /**
   * Returns an empty list until a model is set.
   */
  private List<Relation<T>> getOutgoing(final T object) {
    if (_model != null) {
      return _model.getOutgoing(object);
    }
    return Collections.emptyList();
  }

  private List<Relation<T>> getIncoming(final T object) {
    if (_model != null) {
      return _model.getIncoming(object);
    }
    return Collections.emptyList();
  }

  /**
   * This and the next two setters hand progress and cancel updates to EventDispatchThreadHelper so
   * background jobs do not change the Swing components directly.
   */
  private void setStopProcessEnabled(final boolean enabled) {
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        _cancel.setEnabled(enabled);
      }
    });
  }

  private void setProgressBarString(final String text) {
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        _progress.setString(text);
      }
    });
  }

  private void setProgressBarValue(final int value) {
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        _progress.setValue(value);
      }
    });
  }

  /**
   * Uses invokeAndWait, so the worker blocks until the progress bar changes mode; being
   * interrupted or a failing update is only logged and the job carries on.
   */
  private void setIndeterminate(final boolean indeterminate) {
    try {
      SwingUtilities.invokeAndWait(new Runnable() {
        @Override
        public void run() {
          _progress.setIndeterminate(indeterminate);
        }
      });
    } catch (InterruptedException e) {
      Logging.logWarning("setting indeterminate state was interrupted", e, LOGGER);
    } catch (InvocationTargetException e) {
      Logging.logWarning("setting indeterminate state was interrupted", e, LOGGER);
    }
  }

  /**
   * Expands a single direction: incoming true means only incoming relations, false means only
   * outgoing. Used when a group node is double-clicked.
   */
  private void expand(final T object, final boolean incoming) {
    if (!_thread.isRunning()) {
      _thread.set(new ExpandNodeThread(object, incoming, !incoming));
      _thread.start();
    }
  }

  /**
   * Throws instead of returning null, so callers may use the result directly.
   */
  private GraphNodeDTO<T> getNodeDTO(final T object) throws IllegalStateException {
    GraphNodeDTO<T> node = _nodes.get(object);
    if (node == null) {
      throw new IllegalStateException("DTO not found for " + object);
    }
    return node;
  }

  /**
   * Creates the graph node together with the DTO, but does not insert it; insertion happens later
   * in insert.
   */
  private GraphNodeDTO<T> ensureNodeDTO(final T object) {
    GraphNodeDTO<T> node = _nodes.get(object);
    if (node == null) {
      node = new GraphNodeDTO<T>(object);
      node.setNode(_graph.createNode(object));
      _nodes.put(object, node);
    }
    return node;
  }

  /**
   * Same contract as getNodeDTO, for relations.
   */
  private GraphRelationDTO<T> getRelationDTO(final Relation<T> object) {
    GraphRelationDTO<T> relation = _relations.get(object);
    if (relation == null) {
      throw new IllegalStateException("DTO not found for relation " + object);
    }
    return relation;
  }

  /**
   * Creates the graph edge object with the DTO without inserting it into the graph.
   */
  private GraphRelationDTO<T> ensureRelationDTO(final Relation<T> object) {
    GraphRelationDTO<T> relation = _relations.get(object);
    if (relation == null) {
      relation = new GraphRelationDTO<T>(object);
      relation.setNode(_graph.createRelation(object));
      _relations.put(object, relation);
    }
    return relation;
  }

  /**
   * Appends the stopping text to the current progress text and flags the thread; the thread
   * notices only at its next isCanceled check, while the slot is freed at once so a new job may
   * start.
   */
  private void cancel() {
    if (_thread.isRunning()) {
      setProgressBarString(_progress.getString() + " (" + getString("fs-resource.fs.client.ReferenceGraph_Stopping") + ')');
      _thread.cancel();
    }
  }

  private String getString(final String key, final String... parameters) {
    return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage(key, parameters);
  }

  /**
   * Sorts in place. compareTarget is true for outgoing lists and false for incoming lists and is
   * handed to RelationComparator. With 300 relations and a limit of 250, the subList view sorts
   * entries 0 to 249 in the original list and entries 250 to 299 keep model order.
   */
  private void sortRelations(final List<Relation<T>> relations, final boolean compareTarget) {
    if (relations == null || _comparator == null) {
      return;
    }

    if (relations.size() <= _sortLimit) {
      Collections.sort(relations, RelationComparator.create(_comparator, compareTarget));
    } else if (relations.size() > _sortLimit) {
      List<Relation<T>> top = relations.subList(0, _sortLimit);
      Collections.sort(top, RelationComparator.create(_comparator, compareTarget));
    }
  }

  /**
   * Runs on the event dispatch thread and blocks the worker until done. Anything already in the
   * graph is skipped, so shared neighbours and repeated expands add no duplicates; each vertex is
   * inserted with the other endpoint as second argument, and the relation goes in last, once both
   * endpoints exist.
   */
  private void insert(final Object relation, final Object source, final Object target) throws InterruptedException,
      InvocationTargetException {
    SwingUtilities.invokeAndWait(new Runnable() {
      @Override
      public void run() {
        if (source != null && !_graph.contains(source)) {
          _graph.insertVertex(source, target);
        }
        if (target != null && !_graph.contains(target)) {
          _graph.insertVertex(target, source);
        }
        if (relation != null && !_graph.contains(relation)) {
          _graph.insertRelation(relation, source, target);
        }
      }
    });
  }

  /**
   * Removes the edge first so that endpoints joined only by it become alone; an endpoint is
   * removed only if isAlone then holds. Removed elements also lose their map entries, so a later
   * expand builds fresh DTOs.
   */
  private void remove(final GraphRelationDTO<T> relation, final GraphNodeDTO<T> source, final GraphNodeDTO<T> target) {
    if (relation != null && _graph.contains(relation.getNode())) {
      _graph.remove(relation.getNode());
      _relations.remove(relation.getObject());
    }
    if (source != null && _graph.contains(source.getNode()) && _graph.isAlone(source.getNode())) {
      _graph.remove(source.getNode());
      _nodes.remove(source.getObject());
    }
    if (target != null && _graph.contains(target.getNode()) && _graph.isAlone(target.getNode())) {
      _graph.remove(target.getNode());
      _nodes.remove(target.getObject());
    }
  }

  /**
   * Same removal order for graph objects that have no DTO, such as group nodes and their edges.
   */
  private void remove(final Object relation, final Object source, final Object target) {
    if (relation != null && _graph.contains(relation)) {
      _graph.remove(relation);
    }
    if (source != null && _graph.contains(source) && _graph.isAlone(source)) {
      _graph.remove(source);
    }
    if (target != null && _graph.contains(target) && _graph.isAlone(target)) {
      _graph.remove(target);
    }
  }

  /**
   * Keeps one group node per node and direction in step with the relation lists. While relations
   * remain and at least one is shown, the group exists and its label carries rest(); otherwise an
   * existing group is removed. For example, with _groupSize 10 and 25 relations the expand loops
   * run 10, 10 and 5 times, and after the third run hasNext is false, so the group goes away.
   */
  private void updateGroup(final GraphNodeRelationsDTO<T> relations, final GraphNode<T> node,
                           final boolean incoming) throws InterruptedException, InvocationTargetException {
    if (relations == null || node == null) {
      return;
    }

    GraphGroup<T> group = relations.getGroup();
    GraphGroupRelation<T> groupRelation = relations.getGroupRelation();
    if (relations.hasNext() && relations.hasRecent()) {
      if (group != null && groupRelation != null) {
        group.setLabel(getString("fs-resource.fs.client.ReferenceGraph_ShowNextChilds", String.valueOf(relations.rest())));
      } else {
        // Group and group edge each get their own RelationGroup naming the node and direction,
        // which onDoubleClick reads to expand the right side.
        group = _graph.createGroup(new RelationGroup<T>(node.getObject(), incoming));
        groupRelation = _graph.createGroupRelation(new RelationGroup<T>(node.getObject(), incoming));
        relations.setGroup(group);
        relations.setGroupRelation(groupRelation);
        group.setLabel(getString("fs-resource.fs.client.ReferenceGraph_ShowNextChilds", String.valueOf(relations.rest())));
        // The group sits on the side it stands for: group to node for incoming, node to group for
        // outgoing.
        if (incoming) {
          insert(groupRelation, group, node);
        } else {
          insert(groupRelation, node, group);
        }
      }
    } else {
      // A collapsed list has no shown relations, so the group is removed here even if relations
      // remain.
      if (group != null && groupRelation != null) {
        relations.setGroup(null);
        relations.setGroupRelation(null);
        if (incoming) {
          remove(groupRelation, group, null);
        } else {
          remove(groupRelation, null, group);
        }
      }
    }
  }

  /**
   * Converts graph nodes to model objects for the handler; without a handler the selection is
   * ignored.
   */
  @Override
  public void onSelect(final List<GraphNode<T>> selection) {
    if (_actionHandler != null) {
      List<T> objects = new ArrayList<T>();
      for (GraphNode<T> node : selection) {
        objects.add(node.getObject());
      }
      _actionHandler.onSelect(objects);
    }
  }

  /**
   * A double-clicked node expands in both directions.
   */
  @Override
  public void onDoubleClick(final GraphNode<T> node) {
    expand(node.getObject());
  }

  /**
   * A double-clicked group shows the next batch of only the direction it stands for.
   */
  @Override
  public void onDoubleClick(final GraphGroup<T> node) {
    RelationGroup<T> group = node.getGroup();
    expand(group.getObject(), group.isIncoming());
  }

  /**
   * Handles the context menu. Actions which shall be displayed have to be returned by RelationActionHandler#onContextMenu.
   *
   * @see RelationActionHandler#onContextMenu(List)
   * @see #SEPARATOR_ACTION
   */
  @Override
  public void onContextMenu(final List<GraphNode<T>> selection, final int x, final int y) {
    // Actions are gathered on the calling thread; the popup is built later on the event dispatch
    // thread and shown at x and y in the graph component's coordinates.
    if (_actionHandler != null) {
      List<T> objects = new ArrayList<T>();
      for (GraphNode<T> node : selection) {
        objects.add(node.getObject());
      }
      final Collection<Action> actions = _actionHandler.onContextMenu(objects);
      if (actions != null && !actions.isEmpty()) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            JPopupMenu popup = new JPopupMenu();
            for (Action action : actions) {
              if (action == SEPARATOR_ACTION) {
                popup.add(new JSeparator());
              } else {
                popup.add(action);
              }
            }
            popup.show(_graph.getComponent(), x, y);
          }
        });
      }
    }
  }

  /**
   * True only after outgoing relations were loaded and some are not yet shown; unknown objects
   * make getNodeDTO throw. Incoming relations are not considered.
   */
  public boolean canExpand(final T t) {
    GraphNodeDTO<T> nodeDTO = getNodeDTO(t);
    return nodeDTO != null && nodeDTO.getOutgoing() != null && nodeDTO.getOutgoing().hasNext();
  }

  /**
   * True when at least one outgoing relation is shown; incoming relations are not considered.
   */
  public boolean isExpanded(final T t) {
    GraphNodeDTO<T> nodeDTO = getNodeDTO(t);
    return nodeDTO != null && nodeDTO.getOutgoing() != null && nodeDTO.getOutgoing().hasRecent();
  }

  private class RefreshAction extends StoreHoverButton implements ActionListener {

    private RefreshAction() {
      super(IconLibrary.refreshIcon);
      setToolTipText(getString("global_Refresh"));
      setOpaque(false);
      addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      refresh();
    }
  }

  /**
   * Lays out the whole graph again without a follow-up callback.
   */
  private class LayoutAction extends StoreHoverButton implements ActionListener {

    private LayoutAction() {
      super(IconLibrary.layoutIcon);
      setToolTipText(getString("fs-resource.fs.client.ReferenceGraph_LayoutAll"));
      setOpaque(false);
      addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      relayout(null);
    }
  }

  private class ZoomButton extends StoreHoverButton implements ActionListener {

    private int _zoomMode;

    private ZoomButton(final ImageIcon icon, final int zoomMode) {
      super(icon);
      _zoomMode = zoomMode;
      setOpaque(false);
      addActionListener(this);
    }

    /**
     * ZOOM_ORIGINAL keeps newScale at 1. For ZOOM_FIT the preferred size is at the current scale,
     * so dividing by it gives the size at scale 1: a view of 2000 by 1000 at scale 2 is 1000 by
     * 500 unscaled; a viewport of 500 by 400 gives factors 0.5 and 0.8 and the smaller, 0.5, fits
     * both sides. A view with a zero side leaves the scale at 1.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      double newScale = 1;
      double scale = _graph.getScale();
      if (_zoomMode == ZOOM_IN) {
        newScale = scale * 1.25;
      } else if (_zoomMode == ZOOM_OUT) {
        newScale = scale * 0.8;
      } else if (_zoomMode == ZOOM_FIT) {
        Dimension viewsize = _graph.getComponent().getPreferredSize();
        if (viewsize.getWidth() > 0 && viewsize.getHeight() > 0) {
          Dimension portsize = _scrollPane.getViewport().getExtentSize();
          double xfactor = portsize.getWidth() / (viewsize.getWidth() / scale);
          double yfactor = portsize.getHeight() / (viewsize.getHeight() / scale);
          newScale = Math.min(xfactor, yfactor);
        }
      }
      _graph.setScale(newScale);
    }
  }

  private class ImageExportButton extends StoreHoverButton implements ActionListener {

    private ImageExportButton() {
      super(IconLibrary.CST_save_normal);
      setToolTipText(getString("fs-resource.fs.client.ReferenceGraph_ImageExport"));
      setOpaque(false);
      addActionListener(this);
    }

    /**
     * Writes the adapter's image as PNG to the chosen file under the name as chosen; an
     * IOException while choosing or writing is shown in an error dialog.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        JFileChooser fileChooser = CMSFileChooser.create();
        SuffixFileFilter fileFilter = new SuffixFileFilter("png", "Image (*.png)", true);
        fileChooser.setFileFilter(fileFilter);
        int state = fileChooser.showSaveDialog(this);
        if (state == JFileChooser.APPROVE_OPTION) {
          File file = fileChooser.getSelectedFile();
          FileOutputStream out = new FileOutputStream(file);
          BufferedImage img = _graph.getImage();
          ImageIO.write(img, "png", out);
          out.flush();
          out.close();
        }
      } catch (IOException e1) {
        CMSDialog.showErrorDialog(this, e1.getMessage(), e1);
      }
    }
  }

  /**
   * Label and field for the group size; the field accepts digits only.
   */
  private class GroupSize extends JPanel implements CaretListener {

    private RestrictedTextField _input;

    private GroupSize() {
      super(new FlowLayout(FlowLayout.LEFT));
      setOpaque(false);
      JLabel label = new JLabel(getString("fs-resource.fs.client.ReferenceGraph_MaxChilds") + ": ");
      add(label);
      _input = new RestrictedTextField(3, 3);
      _input.setAllowedCharset("0123456789");
      _input.addCaretListener(this);
      _input.setText(String.valueOf(GROUP_SIZE_DEFAULT));
      add(_input);
    }

    @Override
    public void caretUpdate(CaretEvent e) {
      String text = _input.getText();
      if (text.length() > 0) {
        try {
          _groupSize = Integer.parseInt(text);
        } catch (NumberFormatException e1) {
          // never happens
        }
      }
    }
  }

  /**
   * Status bar button that cancels the running job; fixed at 21 by 21 pixels and disabled until a
   * job starts.
   */
  private class CancelAction extends FsButton implements ActionListener {

    private CancelAction() {
      super(IconLibrary.wizCancelIcon);
      setToolTipText(getString("global_Cancel"));
      setOpaque(false);
      addActionListener(this);
      setPreferredSize(new Dimension(21, 21));
      setAlignmentX(0.5f);
      setAlignmentY(0.5f);
      setBorder(null);
      setBorderPainted(false);
      setIconTextGap(4);
      setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      cancel();
    }
  }

  /**
   * Thread with a cooperative cancel flag: cancel only sets the flag, and run must poll
   * isCanceled. start records _started under the same monitor as isStarted, so
   * SynchronizedMutableThread can tell a started thread from one that merely was set.
   */
  public static class ManagerCallingThread extends Thread {

    private boolean _canceled;

    private boolean _started;

    ManagerCallingThread(final String name) {
      super(name);
    }

    public void cancel() {
      _canceled = true;
    }

    @Override
    public synchronized void start() {
      _started = true;
      super.start();
    }

    public synchronized boolean isStarted() {
      return _started;
    }

    public boolean isCanceled() {
      return _canceled;
    }
  }

  /**
   * Adds the next batch of relations of one node in one or both directions. Relations are read in
   * the worker, then inserted on the event dispatch thread, then the groups are updated, the graph
   * is laid out and the view scrolled.
   */
  private class ExpandNodeThread extends ManagerCallingThread {

    private final T _object;

    private final boolean _incoming;

    private final boolean _outgoing;

    private final GraphNode<T> _node;

    private final GraphNodeDTO<T> _dto;

    ExpandNodeThread(final T object) {
      this(object, true, true);
    }

    ExpandNodeThread(final T object, final boolean incoming, final boolean outgoing) {
      super("ReferenceGraphExpand");
      _object = object;
      _incoming = incoming;
      _outgoing = outgoing;
      // The DTO is looked up in the constructor, so an unknown object fails on the caller's thread
      // before the job starts.
      _dto = getNodeDTO(_object);
      _node = _dto.getNode();
    }

    @Override
    public void run() {
      setStopProcessEnabled(true);
      setProgressBarValue(0);
      setIndeterminate(true);
      try {
        setProgressBarString(getString("fs-resource.fs.client.ReferenceGraph_ReadingReferences"));
        List<RelationNodes> nodes = new ArrayList<RelationNodes>();
        if (_incoming) {
          GraphNodeRelationsDTO<T> incoming = _dto.getIncoming();
          // The model is asked only on the first expand of a direction; the sorted list is cached
          // in the DTO and later expands take the next batch from it.
          if (incoming == null) {
            List<Relation<T>> list = getIncoming(_object);
            sortRelations(list, false);
            incoming = new GraphNodeRelationsDTO<T>(list);
            _dto.setIncoming(incoming);
          }
          // Takes at most _groupSize relations, or all with 0. A cancel only stops the collecting;
          // relations already collected are still inserted below.
          for (int i = 0; (_groupSize == 0 || i < _groupSize) && incoming.hasNext(); i++) {
            if (isCanceled()) {
              break;
            }
            final Relation<T> relation = incoming.next();
            RelationNodes tmp = new RelationNodes();
            // DTOs and graph objects are created off the event dispatch thread here and inserted
            // later by insert.
            tmp.relation = ensureRelationDTO(relation).getNode();
            tmp.source = ensureNodeDTO(relation.getSource()).getNode();
            tmp.target = _node;
            nodes.add(tmp);
          }
        }
        if (_outgoing) {
          GraphNodeRelationsDTO<T> outgoing = _dto.getOutgoing();
          if (outgoing == null) {
            List<Relation<T>> list = getOutgoing(_object);
            sortRelations(list, true);
            outgoing = new GraphNodeRelationsDTO<T>(list);
            _dto.setOutgoing(outgoing);
          }
          for (int i = 0; (_groupSize == 0 || i < _groupSize) && outgoing.hasNext(); i++) {
            if (isCanceled()) {
              break;
            }
            final Relation<T> relation = outgoing.next();
            RelationNodes tmp = new RelationNodes();
            tmp.relation = ensureRelationDTO(relation).getNode();
            tmp.source = _node;
            tmp.target = ensureNodeDTO(relation.getTarget()).getNode();
            nodes.add(tmp);
          }
        }
        setProgressBarString("");
        setIndeterminate(false);
        try {
          _graph.beginUpdate();
          try {
            int total = nodes.size();
            for (int i = 0; i < total; i++) {
              RelationNodes node = nodes.get(i);
              // Percentage before each insert: i 3 of total 12 gives 25. With no relations the
              // loop does not run and the bar jumps to 100 in the finally block.
              setProgressBarValue((int) ((float) i / total * 100));
              insert(node.relation, node.source, node.target);
            }
            // Groups are updated after the inserts so the labels count what is still left.
            if (_incoming) {
              updateGroup(_dto.getIncoming(), _node, true);
            }
            if (_outgoing) {
              updateGroup(_dto.getOutgoing(), _node, false);
            }
          } finally {
            // The layout and scroll run even if inserting failed, so the graph is always laid out
            // again.
            _graph.endUpdate();
            setProgressBarValue(100);
            setProgressBarString(getString("fs-resource.fs.client.ReferenceGraph_LayoutCells"));
            final List<Object> focus = new ArrayList<Object>();
            if (_scrollMode == SCROLL_ELEMENT) {
              focus.add(_node);
            } else if (_scrollMode == SCROLL_NEW) {
              // SCROLL_NEW collects each endpoint once, including the expanded node itself.
              for (RelationNodes node : nodes) {
                if (!focus.contains(node.source)) {
                  focus.add(node.source);
                }
                if (!focus.contains(node.target)) {
                  focus.add(node.target);
                }
              }
            }
            // Scrolling happens in the layout callback because positions are only final after
            // layout.
            relayout(new Runnable() {
              @Override
              public void run() {
                if (!focus.isEmpty()) {
                  _graph.scrollToVisible(focus);
                }
              }
            });
          }
        } catch (Throwable e) {
          Logging.logWarning("Expanding cell interrupted", e, LOGGER);
        }
      } finally {
        // Clears progress and disables cancel on every exit.
        setProgressBarString("");
        setProgressBarValue(0);
        setStopProcessEnabled(false);
      }
    }


    /**
     * One collected relation with both endpoints as graph objects, waiting for insertion.
     */
    private class RelationNodes {

      GraphRelation<T> relation;

      GraphNode<T> source;

      GraphNode<T> target;
    }
  }

  /**
   * Hides what an expand of one node showed, recursing into its shown neighbours. _results
   * memoizes a ProcessResult per object and marks it pending on entry, so a cycle that reaches an
   * object again stops there.
   */
  private class CollapseNodeThread extends ManagerCallingThread {

    private final T _object;

    private final GraphNodeDTO<T> _dto;

    private final Map<T, ProcessResult> _results;

    CollapseNodeThread(final T object) {
      super("ReferenceGraphCollapse");
      _object = object;
      _dto = getNodeDTO(_object);
      _results = new HashMap<T, ProcessResult>();
    }

    @Override
    public void run() {
      setStopProcessEnabled(true);
      setProgressBarValue(0);
      setIndeterminate(true);
      try {
        // The whole recursive removal runs in one update batch; a failure is logged and the batch
        // is still closed.
        _graph.beginUpdate();
        try {
          process(_object);
        } catch (Throwable e) {
          Logging.logWarning("Collapsing cell interrupted", e, LOGGER);
        } finally {
          _graph.endUpdate();
        }
      } finally {
        setProgressBarString("");
        setIndeterminate(false);
        setStopProcessEnabled(false);
      }
    }

    private ProcessResult process(final T object) throws InvocationTargetException, InterruptedException {
      ProcessResult processResult = _results.get(object);
      if (processResult != null) {
        return processResult;
      }
      processResult = new ProcessResult();
      processResult.pending = true;
      _results.put(object, processResult);

      final GraphNodeDTO<T> dto = getNodeDTO(object);
      final GraphNode<T> node = dto.getNode();
      // A non-root object for which the adapter reports a parent connection from the collapse
      // root's node is treated as parent and left as it is.
      processResult.parent = _object != object && _graph.getParentConnection(_dto.getNode(), node) != null;
      if (processResult.parent) {
        processResult.pending = false;
        return processResult;
      }
      // For a non-root object each other incoming neighbour is checked: with no connection to the
      // root node the object is dependent and kept; with a path, every GraphNode on the path is
      // processed and a dependent one makes this object dependent too; an empty path changes
      // nothing.
      if (_object != object) {
        for (Object incoming : _graph.getConnectedVertexes(node, true)) {
          if (incoming == _dto.getNode()) {
            continue;
          }
          List<Object> connection = _graph.getParentConnection(incoming, _dto.getNode());
          if (connection == null) {
            processResult.dependent = true;
            processResult.pending = false;
            return processResult;
          } else if (!connection.isEmpty()) {
            for (Object entry : connection) {
              if (entry instanceof GraphNode) {
                ProcessResult result = process(((GraphNode<T>) entry).getObject());
                if (result.dependent) {
                  processResult.dependent = true;
                  processResult.pending = false;
                  return processResult;
                }
              }
            }
          }
        }
      }
      final GraphNodeRelationsDTO<T> outgoingOld = dto.getOutgoing();
      if (outgoingOld != null) {
        // Every shown outgoing edge is removed; the target node is offered for removal only when
        // its result is neither pending, parent nor dependent, and even then only goes if isAlone
        // holds.
        for (Relation<T> relation : outgoingOld.recentList()) {
          T target = relation.getTarget();
          GraphRelationDTO<T> relationDTO = getRelationDTO(relation);
          GraphNodeDTO<T> targetDTO = getNodeDTO(target);
          ProcessResult targetProcessResult = process(target);
          if (targetProcessResult.pending) {
            remove(relationDTO, null, null);
          } else if (targetProcessResult.parent) {
            remove(relationDTO, null, null);
          } else if (targetProcessResult.dependent) {
            remove(relationDTO, null, null);
          } else {
            remove(relationDTO, null, targetDTO);
          }
        }
        // All relations move back to the not-shown list, shown ones first, so the next expand
        // shows the same ones again; the group is carried over and then removed by updateGroup,
        // since nothing is shown.
        List<Relation<T>> recentList = Collections.emptyList();
        List<Relation<T>> nextList = new ArrayList<Relation<T>>();
        nextList.addAll(outgoingOld.recentList());
        nextList.addAll(outgoingOld.nextList());
        final GraphNodeRelationsDTO<T> outgoingNew = new GraphNodeRelationsDTO<T>(recentList, nextList);
        outgoingNew.setGroup(outgoingOld.getGroup());
        outgoingNew.setGroupRelation(outgoingOld.getGroupRelation());
        dto.setOutgoing(outgoingNew);
        updateGroup(outgoingNew, node, false);
      }
      final GraphNodeRelationsDTO<T> incomingOld = dto.getIncoming();
      if (incomingOld != null) {
        // Mirror of the outgoing branch for incoming edges and their sources.
        for (Relation<T> relation : incomingOld.recentList()) {
          T source = relation.getSource();
          GraphRelationDTO<T> relationDTO = getRelationDTO(relation);
          GraphNodeDTO<T> sourceDTO = getNodeDTO(source);
          ProcessResult sourceProcessResult = process(source);
          if (sourceProcessResult.pending) {
            remove(relationDTO, null, null);
          } else if (sourceProcessResult.parent) {
            remove(relationDTO, null, null);
          } else if (sourceProcessResult.dependent) {
            remove(relationDTO, null, null);
          } else {
            remove(relationDTO, sourceDTO, null);
          }
        }
        List<Relation<T>> recentList = Collections.emptyList();
        List<Relation<T>> nextList = new ArrayList<Relation<T>>();
        nextList.addAll(incomingOld.recentList());
        nextList.addAll(incomingOld.nextList());
        final GraphNodeRelationsDTO<T> incomingNew = new GraphNodeRelationsDTO<T>(recentList, nextList);
        incomingNew.setGroup(incomingOld.getGroup());
        incomingNew.setGroupRelation(incomingOld.getGroupRelation());
        dto.setIncoming(incomingNew);
        updateGroup(incomingNew, node, true);
      }
      processResult.pending = false;
      return processResult;
    }


    /**
     * pending marks an object still being processed, dependent one that is reached from outside
     * the collapsed part, parent one that lies toward the collapse root.
     */
    private class ProcessResult {

      public boolean pending;

      public boolean dependent;

      public boolean parent;
    }
  }

  /**
   * Holds at most one job under a lock. isRunning and cancel first drop a started thread that is
   * cancelled or no longer alive, so a finished job does not block the next; a thread that is set
   * but not started counts as running.
   */
  public static class SynchronizedMutableThread {

    private final Object _lock = new Object();

    private ManagerCallingThread _thread;

    public void set(final ManagerCallingThread thread) {
      synchronized (_lock) {
        _thread = thread;
      }
    }

    public void start() {
      synchronized (_lock) {
        // The isStarted check keeps Thread.start from being called twice, which would throw
        // IllegalThreadStateException.
        if (_thread != null && !_thread.isStarted()) {
          _thread.start();
        }
      }
    }

    public void cancel() {
      synchronized (_lock) {
        checkState();
        if (_thread != null) {
          _thread.cancel();
          _thread = null;
        }
      }
    }

    public boolean isRunning() {
      synchronized (_lock) {
        checkState();
        return _thread != null;
      }
    }

    /**
     * Uses the same lock; Java monitors are reentrant, so calling it from inside the other
     * synchronized blocks does not deadlock.
     */
    private void checkState() {
      synchronized (_lock) {
        if (_thread != null && _thread.isStarted() && (_thread.isCanceled() || !_thread.isAlive())) {
          _thread = null;
        }
      }
    }
  }

  /**
   * Re-reads the relations of every node with loaded lists, drops edges whose relations the model
   * no longer returns, recomputes every group, then restyles and lays out the graph.
   */
  private class RefreshGraphThread extends ManagerCallingThread {

    RefreshGraphThread() {
      super("ReferenceGraphRefresh");
    }

    @Override
    public void run() {
      setStopProcessEnabled(true);
      setProgressBarValue(0);
      setIndeterminate(true);
      try {
        setProgressBarString(getString("global_Refresh"));
        List<RelationNodes> nodes = new ArrayList<RelationNodes>();
        // A cancel returns early before anything is removed; the finally block still resets the
        // status bar.
        for (GraphNodeDTO<T> dto : _nodes.values()) {
          if (isCanceled()) {
            return;
          }
          GraphNodeRelationsDTO<T> incomingOld = dto.getIncoming();
          if (incomingOld != null) {
            T object = dto.getObject();
            // Copied because list.remove below changes it; the model's list stays as it was.
            List<Relation<T>> list = new ArrayList<Relation<T>>(getIncoming(object));
            List<Relation<T>> recent = new ArrayList<Relation<T>>();
            // Sorted first, so relations that are not shown keep the sorted order. With shown [a,
            // b, c] and model now [b, c, d, e], recent becomes [b, c], the rest is [d, e], and a
            // is queued for removal.
            sortRelations(list, false);
            for (Relation<T> relation : incomingOld.recentList()) {
              if (list.remove(relation)) {
                recent.add(relation);
              }
            }
            GraphNodeRelationsDTO<T> incomingNew = new GraphNodeRelationsDTO<T>(recent, list);
            incomingNew.setGroup(incomingOld.getGroup());
            incomingNew.setGroupRelation(incomingOld.getGroupRelation());
            dto.setIncoming(incomingNew);
            for (Relation<T> relation : incomingOld.recentList()) {
              if (isCanceled()) {
                return;
              }
              // Shown relations the new DTO no longer contains are queued with their DTOs for
              // removal.
              if (!incomingNew.contains(relation)) {
                RelationNodes tmp = new RelationNodes();
                tmp.relation = getRelationDTO(relation);
                tmp.source = getNodeDTO(relation.getSource());
                tmp.target = dto;
                nodes.add(tmp);
              }
            }
          }
          GraphNodeRelationsDTO<T> outgoingOld = dto.getOutgoing();
          if (outgoingOld != null) {
            T object = dto.getObject();
            List<Relation<T>> list = new ArrayList<Relation<T>>(getOutgoing(object));
            List<Relation<T>> recent = new ArrayList<Relation<T>>();
            sortRelations(list, true);
            for (Relation<T> relation : outgoingOld.recentList()) {
              if (list.remove(relation)) {
                recent.add(relation);
              }
            }
            GraphNodeRelationsDTO<T> outgoingNew = new GraphNodeRelationsDTO<T>(recent, list);
            outgoingNew.setGroup(outgoingOld.getGroup());
            outgoingNew.setGroupRelation(outgoingOld.getGroupRelation());
            dto.setOutgoing(outgoingNew);
            for (Relation<T> relation : outgoingOld.recentList()) {
              if (isCanceled()) {
                return;
              }
              if (!outgoingNew.contains(relation)) {
                RelationNodes tmp = new RelationNodes();
                tmp.relation = getRelationDTO(relation);
                tmp.source = dto;
                tmp.target = getNodeDTO(relation.getTarget());
                nodes.add(tmp);
              }
            }
          }
        }
        setProgressBarString("");
        setIndeterminate(false);
        try {
          _graph.beginUpdate();
          try {
            int total = nodes.size();
            for (int i = 0; i < total; i++) {
              RelationNodes node = nodes.get(i);
              setProgressBarValue((int) ((float) i / total * 100));
              remove(node.relation, node.source, node.target);
            }
            // Every group is recomputed since remaining counts may have changed; nodes without
            // loaded lists are skipped inside updateGroup.
            for (GraphNodeDTO<T> dto : _nodes.values()) {
              updateGroup(dto.getIncoming(), dto.getNode(), true);
              updateGroup(dto.getOutgoing(), dto.getNode(), false);
            }
          } finally {
            _graph.endUpdate();
            setProgressBarValue(100);
            setProgressBarString(getString("fs-resource.fs.client.ReferenceGraph_LayoutCells"));
            // Both are queued on the event dispatch thread and run after the batch is closed.
            restyle();
            relayout(null);
          }
        } catch (Throwable e) {
          Logging.logWarning("Refreshing interrupted", e, LOGGER);
        }
      } finally {
        setProgressBarString("");
        setProgressBarValue(0);
        setStopProcessEnabled(false);
      }
    }


    /**
     * Holds DTOs rather than graph objects because remove(DTO...) also drops the map entries of
     * what it removes.
     */
    private class RelationNodes {

      GraphRelationDTO<T> relation;

      GraphNodeDTO<T> source;

      GraphNodeDTO<T> target;
    }
  }
}
