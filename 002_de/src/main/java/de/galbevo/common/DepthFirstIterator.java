package de.galbevo.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Depth First Iterator
 *
 * @param <T> type of the iterated elements
 */
public abstract class DepthFirstIterator<T> implements Iterator<T> {

  /**
   * Stack of child iterators with the top at the end. _depths holds the depth of each iterator's
   * elements at the same position, so both lists are always pushed and popped together.
   */
  private final LinkedList<Iterator<T>> _stack = new LinkedList<Iterator<T>>();
  private final LinkedList<Integer> _depths = new LinkedList<Integer>();
  private int _depth;

  /**
   * Constructor.
   * @param o the single root element.
   */
  public DepthFirstIterator(final T o) {
    this(Collections.singletonList(o).iterator());
  }

  /**
   * Constructor for a list of root elements.
   * @param list the root elements.
   */
  public DepthFirstIterator(final List<T> list) {
    this(list.iterator());
  }

  /**
   * Constructor.
   * @param array the root elements.
   */
  public DepthFirstIterator(final T[] array) {
    this(Arrays.asList(array).iterator());
  }

  /**
   * Constructor {@link Iterator}.
   * @param iterator {@link Iterator} over the root elements, must not be null.
   */
  protected DepthFirstIterator(final Iterator<T> iterator) {
    // An empty root iterator is never pushed. Only iterators with remaining elements sit on the
    // stack, which lets hasNext() just test for an empty stack.
    if (iterator.hasNext()) {
      _stack.offer(iterator);
      _depths.offer(0);
    }
  }

  /**
   * Get child iteration from iterate object.
   *
   * @param o Object to extract children from.
   *
   * @return   iterator over the children, may be {@code null} if none exist.
   */
  protected abstract Iterator<T> getChildIterator(T o);

  /** {@inheritDoc} */
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * @return true, if additional objects will follow.
   */
  @Override
  public boolean hasNext() {
    return !_stack.isEmpty();
  }

  /**
   * @return Next Object on the stack. If this cannot be determined, a {@link NoSuchElementException} will be thrown.
   * Make sure that you call {@link #hasNext()} prior to every call of this method.
   */
  @Override
  public T next() {
    if (_stack.isEmpty()) {
      throw new NoSuchElementException();
    }

    final Iterator<T> it = _stack.getLast();
    final T next = it.next();
    // The depth is taken before the children are pushed, so the children land at the parent's
    // depth plus one.
    _depth = _depths.getLast();

    if (!it.hasNext()) {
      _stack.removeLast();
      _depths.removeLast();
      cleanStack();
    }

    // Children go on top of the parent's iterator and are therefore visited before the parent's
    // remaining siblings. For root A with children B and C, where B has child D, the order is A,
    // B, D, C.
    final Iterator<T> children = getChildIterator(next);
    if (children != null && children.hasNext()) {
      _stack.addLast(children);
      _depths.addLast(getDepth() + 1);
    }

    return next;

  }

  /**
   * @return the depth of the element last returned by {@link #next()}.
   */
  protected int getDepth() {
    return _depth;
  }

  /** Removes exhausted iterators from the top of the stack. */
  private void cleanStack() {
    while (!_stack.isEmpty() && !_stack.getLast().hasNext()) {
      _stack.removeLast();
      _depths.removeLast();
    }
  }
}
