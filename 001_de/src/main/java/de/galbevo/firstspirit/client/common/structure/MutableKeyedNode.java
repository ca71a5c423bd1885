package de.galbevo.firstspirit.client.common.structure;

import java.util.Enumeration;

import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * As TreeNodes may have user-identifiers, the tree should be accessed by those (based on paths).
 */
public interface MutableKeyedNode<K, C extends TreeTableNode> extends TreeTableNode, Iterable<C> {

  /**
   * Children are looked up by their key, one path element at a time.
   */
  C get(final K pathElement);

  void put(final K pathElement, final C child);

  /**
   * Inserts the child at the given position in the child order.
   */
  void put(int index, final K pathElement, final C child);

  void remove(final K pathElement);

  void clear();

  boolean hasChildren();

  void beLeaf();

  @Override
  Enumeration<C> children();

  @Override
  C getChildAt(final int childIndex);

  @Override
  MutableKeyedNode<?, ?> getParent();

}
