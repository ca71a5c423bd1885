/*
 * Builds a two-level Swing tree model: a root whose children are page group nodes, each holding
 * page reference nodes, loaded from PageGroup arrays and read back as a name-to-PageRef map. Node
 * modification listeners turn each add and remove into TreeModelEvents for registered listeners,
 * while _dontListen silences them during a bulk load that ends with one structure-changed event.
 * Group nodes under the root stay sorted by name, and the path-based helpers copy page references
 * into new nodes rather than moving existing ones.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore.pagegroups;

import de.galbevo.firstspirit.access.store.sitestore.PageGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * TreeModel for {@link PageGroup}s and {@link PageRef}s.
 *
 */
public class PageGroupsTreeModel implements TreeModel {

  private final SpecialistsBroker _broker;
  private final CopyOnWriteArrayList<TreeModelListener> _listeners;
  private DefaultModifiableTreeNode _root;
  /**
   * Set during setGroups so every fire method returns early while the tree is rebuilt.
   */
  private AtomicBoolean _dontListen;

  public PageGroupsTreeModel(final SpecialistsBroker broker) {
    _broker = broker;
    _listeners = new CopyOnWriteArrayList<TreeModelListener>();
    _dontListen = new AtomicBoolean();
    _root = new DefaultModifiableTreeNode(null);
    _root.setComparator(new PageGroupTreeNodeComparator());
    _root.addListener(new ModifiableTreeNode.ModificationListener() {
      @Override
      public void onAdd(TreeNode node) {
        // Only group nodes may be added to the root, or this cast throws ClassCastException. A
        // group added later gets its child listener here, and its index is read after the root has
        // been re-sorted.
        listenToGroupNode((PageGroupTreeNode) node);
        fireInsertedEvent(_root, new int[]{_root.getIndex(node)});
      }

      @Override
      public void onRemove(TreeNode node, int index) {
        fireRemoveEvent(_root, new int[]{index}, new Object[]{node});
      }
    });
  }

  public Map<String, Collection<PageRef>> getGroups() {
    // Keyed by group text in a HashMap, so the map has no order and a later group with the same
    // name replaces an earlier one; each list keeps its group's child order.
    final Map<String, Collection<PageRef>> groups = new HashMap<String, Collection<PageRef>>();
    for (final TreeNode node : _root.getChildren()) {
      final PageGroupTreeNode groupTreeNode = (PageGroupTreeNode) node;
      final LinkedList<PageRef> pageRefs = new LinkedList<PageRef>();
      for (final TreeNode child : groupTreeNode.getChildren()) {
        pageRefs.add(((PageRefTreeNode) child).getPageRef());
      }
      groups.put(groupTreeNode.getText(), pageRefs);
    }
    return groups;
  }

  public void setGroups(final PageGroup[] pageGroups) {
    // Root adds below pass notify false, so the root listener never runs and each group's listener
    // is attached explicitly; the group's children are added before that listener exists and so
    // raise no events.
    _dontListen.set(true);
    _root.clear();
    for (final PageGroup pageGroup : pageGroups) {
      final PageGroupTreeNode groupNode = new PageGroupTreeNode(_root, pageGroup.getName(), _broker);

      for (final PageRef pageRef : pageGroup.getMembers()) {
        final PageRefTreeNode leafNode = new PageRefTreeNode(groupNode, pageRef, _broker);
        groupNode.add(leafNode);
      }
      listenToGroupNode(groupNode);
      _root.add(groupNode, false);
    }
    _dontListen.set(false);
    // Sent after the flag is cleared, since otherwise this single replacement event would be
    // dropped too.
    fireStructureChanged(_root);
  }

  private void listenToGroupNode(final PageGroupTreeNode treeNode) {
    treeNode.addListener(new ModifiableTreeNode.ModificationListener() {
      @Override
      public void onAdd(TreeNode node) {
        fireInsertedEvent(treeNode, new int[]{treeNode.getIndex(node)});
      }

      @Override
      public void onRemove(TreeNode node, int index) {
        fireRemoveEvent(treeNode, new int[]{index}, new Object[]{node});
      }
    });
  }

  /**
   * Maps a drop location to a path. At the root a positive index is decremented and that group
   * appended, e.g. index 2 gives group 1 and index 0 gives group 0. Below the root, a non-leaf
   * with an index other than -1 gets that child appended; otherwise the target is returned
   * unchanged.
   */
  public TreePath determineTargetPath(final TreePath target, int index) {
    TreeNode lastNode = (TreeNode) target.getLastPathComponent();
    if (lastNode.getParent() == null) {
      //root
      if (index > 0) {
        index--;
      }
      final TreeNode groupNode = lastNode.getChildAt(index);
      return target.pathByAddingChild(groupNode);
    }
    if (!lastNode.isLeaf() && index != -1) {
      final TreeNode leafNode = lastNode.getChildAt(index);
      return target.pathByAddingChild(leafNode);
    }
    return target;
  }

  public TreePath addGroup(final String name) {
    final PageGroupTreeNode treeNode = new PageGroupTreeNode(_root, name, _broker);
    _root.add(treeNode);
    // The path reaches the new group directly, wherever sorting placed it.
    return new TreePath(_root).pathByAddingChild(treeNode);
  }

  public void removeGroup(final TreePath selectionPath) {
    final Object root = selectionPath.getPathComponent(0);
    // Only paths from this model's root are handled; removal through the parent's remove fires the
    // matching removed event.
    if (root == _root) {
      final TreeNode lastNode = (TreeNode) selectionPath.getLastPathComponent();
      final TreeNode parent = lastNode.getParent();
      if (parent instanceof ModifiableTreeNode) {
        ((ModifiableTreeNode) parent).remove(lastNode);
      }
    }
  }

  public void addLeafs(final List<TreePath> paths, final TreePath target) {
    TreeNode targetNode = (TreeNode) target.getLastPathComponent();
    //insert position
    int index = -1;
    // Dropping on a leaf inserts before it: the leaf's position becomes the index and its parent
    // becomes the target.
    if (targetNode.isLeaf()) {
      final TreeNode parent = targetNode.getParent();
      index = parent.getIndex(targetNode);
      targetNode = parent;
    }
    if (!(targetNode instanceof PageGroupTreeNode)) {
      throw new IllegalArgumentException("wrong type of target node for adding leafs");
    }
    final PageGroupTreeNode groupNode = (PageGroupTreeNode) targetNode;
    // Without a leaf target the new nodes go to the end of the group.
    if (index == -1) {
      index = groupNode.getChildCount();
    }
    for (final TreePath path : paths) {
      final Object lastNode = path.getLastPathComponent();
      if (lastNode instanceof PageRefTreeNode) {
        // Each PageRef is copied into a new node owned by this group, leaving the source node in
        // place. Group nodes get no comparator, so the growing index keeps the dropped order, e.g.
        // a leaf at position 2 with two paths gives inserts at 2 and 3.
        final PageRefTreeNode node = new PageRefTreeNode(groupNode, ((PageRefTreeNode) lastNode).getPageRef(), _broker);
        groupNode.add(index++, node);
      }
    }
  }

  public void removeLeafs(final List<TreePath> paths) {
    for (final TreePath path : paths) {
      final Object root = path.getPathComponent(0);
      if (root == _root) {
        final TreeNode lastNode = (TreeNode) path.getLastPathComponent();
        // The parent comes from the path, not from the node.
        final TreeNode parentNode = (TreeNode) path.getParentPath().getLastPathComponent();
        if (parentNode instanceof ModifiableTreeNode) {
          ((ModifiableTreeNode) parentNode).remove(lastNode);
        }
      }
    }
  }

  @Override
  public TreeNode getRoot() {
    return _root;
  }

  @Override
  public Object getChild(Object parent, int index) {
    return ((TreeNode) parent).getChildAt(index);
  }

  @Override
  public int getChildCount(Object parent) {
    return ((TreeNode) parent).getChildCount();
  }

  @Override
  public boolean isLeaf(Object node) {
    return ((TreeNode) node).isLeaf();
  }

  @Override
  public void valueForPathChanged(TreePath path, Object newValue) {
    //NOT NECESSARY
  }

  @Override
  public int getIndexOfChild(final Object parent, final Object child) {
    if (parent == null || child == null) {
      return -1;
    }
    return ((TreeNode) parent).getIndex((TreeNode) child);
  }

  @Override
  public void addTreeModelListener(final TreeModelListener l) {
    _listeners.addIfAbsent(l);
  }

  @Override
  public void removeTreeModelListener(final TreeModelListener l) {
    _listeners.remove(l);
  }


  private void fireChangeEvent(final TreeNode node, final int[] indices, final Object[] children) {
    if (_dontListen.get()) { return; }
    final TreeModelEvent event = new TreeModelEvent(this, getPathToRoot(node), indices, children);
    for (final TreeModelListener listener : _listeners) {
      listener.treeNodesChanged(event);
    }
  }

  private void fireRemoveEvent(final TreeNode node, final int[] indices, final Object[] children) {
    if (_dontListen.get()) { return; }
    final TreeModelEvent event = new TreeModelEvent(this, getPathToRoot(node), indices, children);
    for (final TreeModelListener listener : _listeners) {
      listener.treeNodesRemoved(event);
    }
  }

  private void fireInsertedEvent(final TreeNode node, final int[] indices) {
    if (_dontListen.get()) { return; }
    // Children are read at the given indices, so this has to run after the insert.
    final Object[] children = new Object[indices.length];
    for (int i = 0; i < indices.length; i++) {
      final int index = indices[i];
      children[i] = node.getChildAt(index);
    }
    final TreeModelEvent event = new TreeModelEvent(this, getPathToRoot(node), indices, children);
    for (final TreeModelListener listener : _listeners) {
      listener.treeNodesInserted(event);
    }
  }

  private void fireStructureChanged(final TreeNode node) {
    if (_dontListen.get()) { return; }
    final TreeModelEvent event = new TreeModelEvent(this, getPathToRoot(node));
    for (final TreeModelListener listener : _listeners) {
      listener.treeStructureChanged(event);
    }
  }

  /**
   * Prepends each parent, so a leaf yields [root, group, leaf].
   */
  private TreeNode[] getPathToRoot(TreeNode node) {
    final LinkedList<TreeNode> path = new LinkedList<TreeNode>();
    while (node != null) {
      path.addFirst(node);
      node = node.getParent();
    }
    return path.toArray(new TreeNode[path.size()]);
  }

  private static class PageGroupTreeNodeComparator implements Comparator<TreeNode>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(TreeNode node1, TreeNode node2) {
      if (node1 instanceof PageGroupTreeNode) {
        if (node2 instanceof PageGroupTreeNode) {
          final String name1 = ((PageGroupTreeNode) node1).getText();
          final String name2 = ((PageGroupTreeNode) node2).getText();
          return name1.compareToIgnoreCase(name2);
        }
        return -1;
      }
      return node2 instanceof PageGroupTreeNode ? 1 : 0;
    }
  }

}
