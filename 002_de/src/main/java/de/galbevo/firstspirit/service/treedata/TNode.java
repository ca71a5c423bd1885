package de.galbevo.firstspirit.service.treedata;

import java.util.Locale;

/**
 * This interface represents a single element in a tree-like data structure.
 * <p/>
 *     <br>
 *     <br>
 *     In this package, {@link TNode} and {@link TNodeProvider} are used to abstract and handle tree-like data structures.
 *     <br>
 *     Products can use this API and the associated infrastructure to offer "generically" available tree
 *     based data to be browsed inside FX3 without the need to implement custom UI components,
 *     without the need for custom extensions on the server and without returning a large amount of data to the client
 *
 */
public interface TNode<I>
{
  /**
   * Returns an opaque identifier of this node.
   */
  public I getId();

  /**
   * Returns the parent node
   */
  public TNode<I> getParent();

  /**
   * Returns the node path from root to this as a {@link Iterable} of nodes.
   */
  public Iterable<TNode<I>> getPath();

  /**
   * Returns {@code true} if this node is a toplevel element
   */
  public boolean isRoot();

  /**
   * Returns the number of children that this node has.
   * <p>
   * (If the node is not {@link #exists()}, this number is undefined, but can be 0)
   *
   * @see #hasChildren()
   */
  public int getChildCount();

  /**
   * Returns all children of this element as an {@link Iterable}
   * <p>
   * The iterator may return the {@link #getParent()} of this node
   * <p>
   * The iterator is not necessarily ordered, users have to perform a natural ordering for themselves
   *
   * @see #getChildCount()
   * @see #hasChildren()
   */
  public Iterable<TNode<I>> getChildren();

  /**
   * Returns <code>true</code> if this element has any children.
   * <p>
   * (If the node is not {@link #exists()}, this value is undefined, but can be {@code false}):
   *
   * @see #getChildCount()
   */
  public boolean hasChildren();

  /**
   * Returns the node label in the provided {@link Locale}
   */
  public String getLabel ( final Locale locale );

  /**Returns the names of all properties of this node
   * <p>
   * This can be used to list the values of all properties when creating e.g. a {@link java.util.Map}
   */
  public Iterable<String> getPropertyNames ();

  /**
   * Returns the value of the property with the given {@code name}
   */
  public Object getProperty ( final String name );

  /**
   * Returns {@code true} if this element represents a selectable entry in the hierarchy.
   * <p>
   * This is used to mask "dummy" elements which can be used to support the infrastructure
   * (i.e. limits of browsing have been reached, paging offsets, ...).
   */
  public boolean isSelectable();

  /**
   * Returns `true` if the underlying element behind this {@link TNode} exists.
   * <p>
   * This method can be used to validate a {@link TNode} against the "real" data source
   * when it is reloaded for a new point in time in the user session.
   */
  public boolean exists();

}
