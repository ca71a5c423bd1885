/*
 * Presents page references as a flat, header-sorted list of nodes under one root for a Swing tree.
 * Nodes come from a collection in a bulk load or are copied from page reference nodes of other
 * trees, and are removed through TreePaths. The root's modification listener turns each add into a
 * structure-changed event and each remove into a removed event, while _dontListen silences events
 * during the bulk load, which ends with one structure-changed event.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore.pagegroups;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * TreeModel for a flat, sorted list of {@link PageRef}s.
 *
 */
public class PageRefTreeModel implements TreeModel {

  private final SpecialistsBroker _broker;
  private final CopyOnWriteArrayList<TreeModelListener> _listeners;
  private DefaultModifiableTreeNode _root;
  private AtomicBoolean _dontListen;

  public PageRefTreeModel(final SpecialistsBroker broker) {
    _broker = broker;
    _listeners = new CopyOnWriteArrayList<TreeModelListener>();
    _dontListen = new AtomicBoolean();
    _root = new DefaultModifiableTreeNode(null);
    // The display language is read once, when the model is built.
    _root.setComparator(new PageRefTreeNodeComparator(broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage()));
    _root.addListener(new ModifiableTreeNode.ModificationListener() {
      @Override
      public void onAdd(final TreeNode node) {
        // the root is re-sorted on every add, so the whole structure is reported as changed
        fireStructureChanged(_root);
      }

      @Override
      public void onRemove(final TreeNode node, final int index) {
        // The index is the one captured before removal, as the removed event requires.
        fireRemoveEvent(_root, new int[]{index}, new Object[]{node});
      }
    });
  }

  public void setElements(final Collection<PageRef> elements) {
    // Adds run without notify and under the flag, so clearing and refilling produce only the
    // single event sent after the flag is reset.
    _dontListen.set(true);
    _root.clear();
    for (final PageRef element : elements) {
      addNode(element, false);
    }
    _dontListen.set(false);
    fireStructureChanged(_root);
  }

  public void addNode(final PageRef element) {
    addNode(element, true);
  }

  private void addNode(final PageRef element, final boolean notify) {
    // Each call makes a new node, so the same PageRef added twice gives two nodes.
    final PageRefTreeNode leafNode = new PageRefTreeNode(_root, element, _broker);
    _root.add(leafNode, notify);
  }

  public void addNodes(final List<TreePath> paths) {
    for (final TreePath path : paths) {
      final Object lastNode = path.getLastPathComponent();
      if (lastNode instanceof PageRefTreeNode) {
        // Only page reference nodes are taken; their PageRef goes into a fresh node under this
        // root, the source tree is left as it was, and each add fires its own structure-changed
        // event.
        addNode(((PageRefTreeNode) lastNode).getPageRef(), true);
      }
    }
  }

  public void removeNodes(final List<TreePath> paths) {
    for (final TreePath path : paths) {
      final Object root = path.getPathComponent(0);
      // Only paths starting at this model's root are removed, using the parent taken from the
      // path.
      if (root == _root) {
        final TreeNode lastNode = (TreeNode) path.getLastPathComponent();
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
    if (parent == null || child == null) { return -1; }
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
   * Prepends each parent, so a leaf yields [root, leaf].
   */
  private TreeNode[] getPathToRoot(TreeNode node) {
    final LinkedList<TreeNode> path = new LinkedList<TreeNode>();
    while (node != null) {
      path.addFirst(node);
      node = node.getParent();
    }
    return path.toArray(new TreeNode[path.size()]);
  }

  private static class PageRefTreeNodeComparator implements Comparator<TreeNode>, Serializable {

    private static final long serialVersionUID = 1L;
    private final Language _language;

    public PageRefTreeNodeComparator(Language language) {
      _language = language;
    }

    @Override
    public int compare(TreeNode node1, TreeNode node2) {
      if (node1 instanceof PageRefTreeNode) {
        if (node2 instanceof PageRefTreeNode) {
          final String header1 = ((PageRefTreeNode) node1).getHeader();
          final String header2 = ((PageRefTreeNode) node2).getHeader();
          return header1.compareTo(header2);
        }
        return -1;
      }
      return node2 instanceof PageRefTreeNode ? 1 : 0;
    }
  }
}
