/*
 * Holds an ordered child list for a Swing tree node and reports each add and remove to registered
 * listeners. Every insert goes through the private add, which inserts, re-sorts when a comparator
 * is set, then notifies, so a listener that looks up the new node's index sees its sorted
 * position. The parent is fixed at construction and add never changes a child's parent, so callers
 * create children with this node as their parent.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore.pagegroups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.tree.TreeNode;

/**
 * Default implementation of a modifiable tree node.
 *
 */
public class DefaultModifiableTreeNode implements ModifiableTreeNode {

  private final TreeNode _parent;
  private final ArrayList<TreeNode> _children;
  /**
   * Copy-on-write, so the fire methods iterate a snapshot and a listener may register or remove
   * listeners during a callback.
   */
  private CopyOnWriteArrayList<ModificationListener> _listeners;
  private Comparator<TreeNode> _comparator;

  public DefaultModifiableTreeNode(final TreeNode parent) {
    _parent = parent;
    _children = new ArrayList<TreeNode>();
    _listeners = new CopyOnWriteArrayList<ModifiableTreeNode.ModificationListener>();
  }

  public void setComparator(final Comparator<TreeNode> comparator) {
    _comparator = comparator;
  }

  @Override
  public void add(final TreeNode node) {
    add(node, true);
  }

  public void add(final TreeNode node, final boolean notify) {
    add(_children.size(), node, notify);
  }

  public void add(final int index, final TreeNode node) {
    add(index, node, true);
  }

  /**
   * The sort is stable, so with a comparator set the given index only decides order among children
   * the comparator ranks equal.
   */
  private void add(final int index, final TreeNode node, final boolean notify) {
    _children.add(index, node);
    if (_comparator != null) {
      Collections.sort(_children, _comparator);
    }
    if (notify) {
      fireAdd(node);
    }
  }

  @Override
  public void remove(final TreeNode node) {
    // The index is read before removal so listeners learn where the node was; nothing is fired
    // when the node was not a child.
    final int oldIndex = _children.indexOf(node);
    if (_children.remove(node)) {
      fireRemove(node, oldIndex);
    }
  }

  @Override
  public TreeNode getChildAt(final int childIndex) {
    return _children.get(childIndex);
  }

  @Override
  public int getChildCount() {
    return _children.size();
  }

  @Override
  public TreeNode getParent() {
    return _parent;
  }

  @Override
  public int getIndex(final TreeNode node) {
    return _children.indexOf(node);
  }

  @Override
  public boolean getAllowsChildren() {
    return true;
  }

  @Override
  public boolean isLeaf() {
    return false;
  }

  /**
   * Returns the backing list itself, so changes made through it skip sorting and listeners.
   */
  public List<TreeNode> getChildren() {
    return _children;
  }

  @Override
  public Enumeration children() {
    return Collections.enumeration(_children);
  }

  /**
   * Fires no events; the models call this inside their bulk loads and send one structure-changed
   * event afterwards.
   */
  public void clear() {
    _children.clear();
  }

  @Override
  public void addListener(final ModificationListener listener) {
    _listeners.addIfAbsent(listener);
  }

  @Override
  public void removeListener(final ModificationListener listener) {
    _listeners.remove(listener);
  }

  protected void fireAdd(final TreeNode node) {
    for (final ModificationListener listener : _listeners) {
      listener.onAdd(node);
    }
  }

  protected void fireRemove(final TreeNode node, final int formerIndex) {
    for (final ModificationListener listener : _listeners) {
      listener.onRemove(node, formerIndex);
    }
  }
}
