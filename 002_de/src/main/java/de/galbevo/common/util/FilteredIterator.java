package de.galbevo.common.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This iterator wraps another 1:1 iterator and allows to filter the elements of it (via {@link #isValid(Object)}) without
 * the need of a temporary collection.
 *
 */
public abstract class FilteredIterator<T> implements Iterator<T> {
  Iterator<? extends T> _origIter;

  T _next;

  private boolean _removable;

  public FilteredIterator(Iterator<? extends T> origIter) {
    _origIter = origIter;

    _next = null;
  }

  @Override
  public boolean hasNext() {
    // Null marks "nothing buffered", so a null from the wrapped iterator is always skipped, even
    // if isValid accepts it. isValid may therefore receive null.
    while (_next == null && _origIter.hasNext()) {
      _next = _origIter.next();
      // isValid may remove the element it checks; once advanced, the element returned by next
      // can no longer be removed.
      _removable = true;
      if (!isValid(_next)) {
        _next = null;
      }
      _removable = false;
    }

    return (_next != null);
  }

  @Override
  public T next() throws NoSuchElementException {
    // hasNext() buffers the next accepted element, so calling it repeatedly consumes nothing
    // further.
    if (!hasNext()) {
      throw new NoSuchElementException("FilteredIterator");
    } else {
      T retValue = _next;
      _next = null;
      _removable = true;
      return retValue;
    }
  }

  @Override
  public void remove() {
    if (!_removable) {
      throw new IllegalStateException("FilteredIterator");
    }
    _removable = false;
    _origIter.remove();
  }

  /**
   * Internal method to filter the elements.
   *
   * @param o The current element.
   *
   * @return Return <code>true</code> for elements to be used.
   */
  public abstract boolean isValid(T o);
}
