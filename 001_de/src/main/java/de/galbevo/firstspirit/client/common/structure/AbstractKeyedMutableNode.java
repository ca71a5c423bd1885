/*
 * Tree-table node that keeps its children in an OrderDecoratingMap, so a child can be reached both
 * by key and by position, with an optional comparator for the order. A leaf flag, false at
 * construction, decides whether put accepts children. Keyed lookup, insertion, removal, clearing,
 * positional lookup and resorting lock on the child map, while counting, iteration, enumeration
 * and getIndex read it without that lock.
 */
package de.galbevo.firstspirit.client.common.structure;

import de.galbevo.common.util.KeyValueComparator;
import de.galbevo.common.util.OrderDecoratingMap;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.swing.tree.TreeNode;

public abstract class AbstractKeyedMutableNode<K, C extends MutableKeyedNode<?, ?>> implements MutableKeyedNode<K, C>, Serializable {
  private final MutableKeyedNode<?, ?> _parent;
  final OrderDecoratingMap<K, C> _children;
  /**
   * Turning a node into a leaf keeps any children it already has; it only makes later put calls be
   * ignored.
   */
  private boolean _isLeaf;
  private Object _userObject;

  public AbstractKeyedMutableNode(final MutableKeyedNode<?, ?> parent) {
    _parent = parent;
    _children = new OrderDecoratingMap<K, C>();
    _isLeaf = false;
  }

  public void setComparator(KeyValueComparator<K, C> comparator) {
    _children.setComparator(comparator);
  }

  public void resort() { // delegate
    synchronized (_children) {
      _children.reset();
    }
  }

  @Override
  public Enumeration<C> children() {
    return Collections.enumeration(_children.values());
  }

  public Iterator<C> iterator() {
    return _children.values().iterator();
  }


  public boolean getAllowsChildren() {
    return !isLeaf();
  }

  public boolean isLeaf() {
    return _isLeaf;
  }

  /**
   * Sets the node to be a leaf.
   */
  public void beLeaf() {
    _isLeaf = true;
  }

  protected void unbeLeaf() {
    _isLeaf = false;
  }

  @Override
  public C getChildAt(final int childIndex) {
    final C value;
    synchronized (_children) {
      //noinspection unchecked
      value = _children.getValue(childIndex);
    }
    return value;
  }

  public int getChildCount() {
    return _children.size();
  }

  /**
   * Returns true if this node has any children.
   *
   * @return true if this node has at least one child
   */
  public boolean hasChildren() {
    return !_children.isEmpty();
  }


  public int getIndex(final TreeNode node) {
    try {
      for (int i = 0; i < _children.size(); i++) {
        final Map.Entry<K, C> child = _children.get(i);
        // Compares by equals, so the first child equal to node wins. The method returns -1 when
        // nothing matches, and also when an IndexOutOfBoundsException occurs during the scan, such
        // as children shrinking between the size check and get.
        if (child.getValue().equals(node)) return i;
      }
    } catch (final IndexOutOfBoundsException ignored) {
    }
    return -1;
  }

  public MutableKeyedNode<?, ?> getParent() {
    return _parent;
  }

  public C get(final K key) {
    synchronized (_children) {
      return _children.get(key);
    }
  }

  public void put(final int index, final K key, final C child) {
    // On a leaf the call is dropped silently, with no exception.
    if (getAllowsChildren()) {
      synchronized (_children) {
        _children.put(index, key, child);
      }
    }
  }

  public void put(final K key, final C child) {
    // Appends after the last child: with three children the new one goes to index 3.
    put(_children.size(), key, child);
  }

  public void remove(final K key) {
    synchronized (_children) {
      _children.remove(key);
    }
  }

  public void clear() {
    synchronized (_children) {
      _children.clear();
    }
  }

  @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "UnusedDeclaration"})
  public boolean isEditable(int column) {
    return false;
  }

  /**
   * The defaults give one column whose value is null and which is never editable; setValueAt
   * ignores writes.
   */
  public int getColumnCount() {
    return 1;
  }

  public Object getValueAt(int column) {
    return null;
  }

  public void setValueAt(final Object value, final int column) {
    // the default implementation does nothing
  }

  /**
   * Returns the userObject of the node.
   *
   * @return An Object containing the user stuff.
   */
  public Object getUserObject() {
    return _userObject;
  }

  /**
   * Can be anything
   *
   * @param o New object to describe the node.
   */
  public void setUserObject(final Object o) {
    _userObject = o;
  }
}
