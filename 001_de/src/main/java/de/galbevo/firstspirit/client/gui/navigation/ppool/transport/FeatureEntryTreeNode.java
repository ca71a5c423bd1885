/*
 * Shows store elements as nodes of a feature transport tree, where each node's State marks it as
 * the root, a structure path toward an entry, an explicit feature entry, or a child below an
 * entry. update rebuilds a node's subtree from a map of explicit flags per id and a list of id
 * paths, and recurses only into structure path nodes. Nodes for entries and their children instead
 * create their own child nodes lazily in getChildAt, and getChildCount can count those children
 * without creating nodes. The popup toggle and the remove action ask for confirmation before
 * removing, and send add or remove events through the ActionProcessor.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.transport;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.navigation.ppool.ContentEntryTreeModel;
import de.galbevo.firstspirit.client.gui.navigation.ppool.ContentEntryTreeNode;
import de.galbevo.firstspirit.client.gui.navigation.ppool.ContentEntryTreeNodeImpl;
import de.galbevo.firstspirit.feature.FeatureCreationModel;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

/**
 * Internal tree node implementation for the feature's transport tree.
 */
public class FeatureEntryTreeNode extends ContentEntryTreeNodeImpl {

  /**
   * ROOT and STRUCTURE_PATH nodes get children only through update; FEATURE_ENTRY and
   * FEATURE_ENTRY_CHILD nodes can also load them from their element.
   */
  public static enum State {
    ROOT,
    STRUCTURE_PATH,
    FEATURE_ENTRY,
    FEATURE_ENTRY_CHILD
  }

  private State _state = null;

  FeatureEntryTreeNode(IDProvider element, State state, ContentEntryTreeModel treeModel) {
    super(element, treeModel);
    _state = state;
  }

  @Override
  public TreeNode getChildAt(int index) {
    switch (_state) {
      case FEATURE_ENTRY:
      case FEATURE_ENTRY_CHILD:
        // Children load only while none exist; after that, super answers. All children are created
        // in one pass, so asking for index 2 of five children inserts all five and returns the
        // third.
        if (super.getChildCount() == 0) {
          int current = 0;
          TreeNode result = null;
          // Uses the same filter and flag as getChildCount, so the count given before loading
          // matches the number of nodes created here.
          final List<StoreElement> children = getElement().getChildren((Filter.TypedFilter) _filter, false).toList();
          // Sorting by natural order makes each node's insertion index equal to its position in
          // the sorted list.
          Collections.sort(children);
          FeatureEntryTreeNode treeNode;
          for (StoreElement child : children) {
            IDProvider idChild = (IDProvider) child;
            
            // Content elements get the entity node subclass, and all other elements get a plain
            // node; both are marked as entry children.
            if (idChild instanceof Content2) {
              treeNode = new ContentEntryEntityTreeNode(
                  idChild,
                  State.FEATURE_ENTRY_CHILD,
                  getTreeModel()
              );
            } else {
              treeNode = new FeatureEntryTreeNode(
                  idChild,
                  State.FEATURE_ENTRY_CHILD,
                  getTreeModel()
              );
            }
            getTreeModel().insert(treeNode, this, current);
            //if wanted child found remember and continue.
            if (index == current) {
              result = treeNode;
            }
            current++;
          }
          // Stays null if index is not below the number of loaded children.
          return result;
        }
        break;
      default:
        break;
    }
    return super.getChildAt(index);
  }

  @Override
  public int getChildCount() {
    // there might be children when loading detail content
    // if no children loaded yet count them ourself
    int childCount = super.getChildCount();
    // Nodes that are already inserted, from update or from lazy loading, take precedence over
    // counting the element's children.
    if(childCount > 0){
      return childCount;
    }
    // Counting the element's children creates no nodes, so the tree can show an expand handle
    // before getChildAt loads them.
    switch (_state) {
      case FEATURE_ENTRY:
      case FEATURE_ENTRY_CHILD:
        return getElement().getChildren((Filter.TypedFilter) _filter, false).toList().size();
      case ROOT:
      case STRUCTURE_PATH:
        return 0;
      default:
        return 0;
    }
  }

  void setState(State newState) {
    _state = newState;
  }

  public State getState() {
    return _state;
  }

  @Override
  public JPopupMenu getPopup() {
    final JPopupMenu popupMenu = new JPopupMenu();
    SpecialistsBroker broker = getTreeModel().getBroker();
    LocalizationAgent locAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
    JCheckBoxMenuItem toggleElementInFeature = new JCheckBoxMenuItem(
        new ToggleElementInFeatureAction(locAgent.getMessage("fs-resource.fs.client.gui.navigation.ppool.transport.FeatureEntryTreeNode"), this)
    );
    // Checked for explicit entries and their children; disabled for entry children, so only
    // entries and non-members can be toggled.
    toggleElementInFeature.setSelected(getState() == State.FEATURE_ENTRY || getState() == State.FEATURE_ENTRY_CHILD);
    toggleElementInFeature.setEnabled(getState() != State.FEATURE_ENTRY_CHILD);
    popupMenu.add(toggleElementInFeature);
    return popupMenu;
  }


  @Override
  public void removeActionCalled(Point callerLocation) {
    IDProvider element = getElement();
    SpecialistsBroker broker = getTreeModel().getBroker();
    removeElement(broker, element);
  }

  /**
   * Used by the remove action and by the toggle action, so both show the same yes/no dialog.
   */
  private static void removeElement(SpecialistsBroker broker, IDProvider element) {
    LocalizationAgent locAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
    UIAgent uiAgent = broker.requireSpecialist(UIAgent.TYPE);
    final RequestOperation requestOperation =
        broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE);
    assert requestOperation != null;
    // The yes answer is kept so the result of perform can be compared with it by identity.
    final RequestOperation.Answer yes = requestOperation.addYes();
    requestOperation.addNo();
    requestOperation.setTitle(locAgent.getMessage("fs-resource.fs.client.feature.tree.AcceptRemoveTitle"));
    final RequestOperation.Answer result = requestOperation.perform(locAgent.getMessage(
        "fs-resource.fs.client.feature.tree.AcceptRemoveMsg",
        uiAgent.getDisplayName(element),
        String.valueOf(element.getId())
    ));
    // Only a yes answer sends the removal event; answering no or closing the dialog changes
    // nothing.
    if (result == yes) {
      LookUp.getNotNull(ActionProcessor.class).process(FeatureTransportEvents.removeFromFeature(element));
    }
  }

  public boolean hasRemoveAction() {
    // Only explicit entries offer removal; entry children and structure path nodes do not.
    return getState() == State.FEATURE_ENTRY;
  }

  public void update(Map<Long, Boolean> node2ExplicitState,
                     List<List<Long>> rootToEntryPathes,
                     FeatureCreationModel featureCreationModel) {
    Boolean isExplicitNode = node2ExplicitState.get(getId());
    // TRUE gives FEATURE_ENTRY; FALSE or a missing id gives STRUCTURE_PATH. update never sets ROOT
    // or FEATURE_ENTRY_CHILD.
    State newState = Boolean.TRUE.equals(isExplicitNode) ? State.FEATURE_ENTRY : State.STRUCTURE_PATH;
    boolean stateChanged = !Objects.equal(_state, newState);
    if (stateChanged) {
      _state = newState;
    }
    // fetch existing child nodes
    Map<Long, ContentEntryTreeNode> id2ExistingChild = collectExistingChildren();
    // get all root node ids and remove first root node id from root to entry path ids
    Map<Long, List<List<Long>>> child2EntryPathes = new HashMap<Long, List<List<Long>>>();
    // Groups paths by their first id, which must be a direct child. Paths [7,9], [7,12] and [8]
    // give child 7 the paths [[9],[12]] and child 8 the path [[]]. remove(0) shortens the caller's
    // lists in place.
    for (List<Long> rootToEntryIdPath : rootToEntryPathes) {
      if (rootToEntryIdPath.isEmpty()) {
        // root id=child, no further processing required
        continue;
      }
      // remove current node id from root to entry path ids
      Long nodeId = rootToEntryIdPath.remove(0);
      List<List<Long>> childPathes = child2EntryPathes.get(nodeId);
      boolean isFeatureEntry = Boolean.TRUE.equals(node2ExplicitState.get(nodeId));
      // If the child is an entry and this node kept its state, the child needs no path list, and
      // each of its paths takes this branch.
      if (isFeatureEntry && !stateChanged) {
        // child is a feature entry and this node's state is unchanged, so no child pathes are needed
        child2EntryPathes.put(nodeId, Collections.<List<Long>>emptyList());
        continue;
      }
      if (childPathes == null) {
        childPathes = new ArrayList<List<Long>>();
        child2EntryPathes.put(nodeId, childPathes);
      }
      childPathes.add(rootToEntryIdPath);
    }
    for (Map.Entry<Long, List<List<Long>>> rootId2EntryPathesEntry : child2EntryPathes.entrySet()) {
      Long rootId = rootId2EntryPathesEntry.getKey();
      // Taking the node out of the map marks it as kept; nodes left in the map are handled after
      // this loop.
      FeatureEntryTreeNode existing = (FeatureEntryTreeNode) id2ExistingChild.remove(rootId);
      if (existing == null) {
        boolean isFeatureEntry = Boolean.TRUE.equals(node2ExplicitState.get(rootId));
        State state = isFeatureEntry ? State.FEATURE_ENTRY : State.STRUCTURE_PATH;
        IDProvider element = getElementById(rootId);
        final FeatureEntryTreeNode treeNode;
        if (element instanceof Content2) {
          treeNode = new ContentEntryEntityTreeNode(element, state, getTreeModel(), featureCreationModel);
        } else {
          treeNode = new FeatureEntryTreeNode(element, state, getTreeModel());
        }
        getTreeModel().insertNodeInto(treeNode, this, getInsertionIndex(treeNode, this));
        // New entry nodes are not updated further, because their children load lazily. New
        // structure path nodes recurse to build the next level from the shortened paths.
        if (!isFeatureEntry) {
          List<List<Long>> childPathes = rootId2EntryPathesEntry.getValue();
          treeNode.update(node2ExplicitState, childPathes, featureCreationModel);
        }
      } else {
        List<List<Long>> childPathes = rootId2EntryPathesEntry.getValue();
        // An existing node always recurses so it can work out its own new state and prune its own
        // children.
        existing.update(node2ExplicitState, childPathes, featureCreationModel);
      }
    }
    // remove all nodes that were no children of root node
    for (ContentEntryTreeNode node : id2ExistingChild.values()) {
      FeatureEntryTreeNode toRemove = (FeatureEntryTreeNode) node;
      State state = toRemove.getState();
      // Entries and structure paths missing from the new paths are removed. Lazily loaded entry
      // children are dropped only when this node changed state. Other states are left in place.
      switch (state) {
        case FEATURE_ENTRY:
        case STRUCTURE_PATH:
          // no longer needed structure path child, remove it
          getTreeModel().removeNodeFromParent(toRemove);
          break;
        case FEATURE_ENTRY_CHILD:
          if (stateChanged) {
            getTreeModel().removeNodeFromParent(toRemove);
          }
          break;
        default:
      }
    }
    if (stateChanged) {
      // Sent once after all inserts and removals so views reload this node's subtree.
      getTreeModel().nodeStructureChanged(this);
    }
  }

  /**
   * Binds a Swing action to one node. getElement casts the node's element to E without a check.
   */
  abstract static class NodeBasedAction<T extends FeatureEntryTreeNode, E extends IDProvider> extends AbstractAction {

    private final T _node;

    NodeBasedAction(String title, T node) {
      super(title);
      _node = node;
    }

    E getElement() {
      return (E) _node.getElement();
    }

    T getNode() {
      return _node;
    }
  }

  final static class ToggleElementInFeatureAction extends NodeBasedAction<FeatureEntryTreeNode, IDProvider> {

    ToggleElementInFeatureAction(String title, FeatureEntryTreeNode node) {
      super(title, node);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      final IDProvider element = getElement();
      // A null element does nothing. Entries go through the confirmed removal, and any other state
      // sends a single-element add event.
      if (element != null) {
        if (getNode().getState() == State.FEATURE_ENTRY) {
          SpecialistsBroker broker = getNode().getTreeModel().getBroker();
          FeatureEntryTreeNode.removeElement(broker, element);
        } else {
          LookUp.getNotNull(ActionProcessor.class).process(FeatureTransportEvents.addToFeature(Collections.singleton(element)));
        }
      }
    }
  }

}
