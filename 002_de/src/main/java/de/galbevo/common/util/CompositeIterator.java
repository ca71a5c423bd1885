package de.galbevo.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator that iterates multiple iterators as if they would be one.
 *
 * @param <T> type of the iterated elements (same type as elements of the combined {@link Iterator}s)
 */
public class CompositeIterator<T> implements Iterator<T> {
  private Iterator<Iterator<T>> _iterators;
  private Iterator<T> _current;
  /**
   * One element is read ahead, and null marks the end. A null element in any source iterator
   * therefore ends the iteration, and elements after it are never returned.
   */
  private T _next;

  /**
   * Create iterator based on the individual iterators passed as method parameter.
   *
   * @param iterators array of iterators to iterate
   */
  public CompositeIterator(final Iterator<T>... iterators) {
    this(Arrays.asList(iterators));
  }

  /**
   * Create iterator based on the individual iterators that are elements of the passed collection.
   *
   * @param iterators collection of iterators to iterate
   */
  public CompositeIterator(final Collection<Iterator<T>> iterators) {
    this(iterators.iterator());
  }

  /**
   * Create iterator based on an iterator of individual iterators.
   *
   * @param iterators iterator of iterators
   */
  public CompositeIterator(final Iterator<Iterator<T>> iterators) {
    _iterators = iterators;
    // Construction already takes the first element from the sources.
    _current = _iterators.hasNext() ? _iterators.next() : null;
    _next = retrieve();
  }

  /**
   * Internal method to retrieve the next specific element of the collection to allow
   * a corresponding call to {@link #hasNext()} to return {@code true} or {@code false}.
   *
   * @return next element of one of the combined iterators
   *         or {@code null} - also if within the elements {@code null} was inserted as value.
   */
  private T retrieve() {
    while (_current != null) {
      if (_current.hasNext()) {
        return _current.next();
      }
      // Exhausted or empty inner iterators are skipped until one yields an element.
      _current = _iterators.hasNext() ? _iterators.next() : null;
    }
    return null;
  }

  /**
   * @see Iterator#hasNext()
   */
  @Override
  public boolean hasNext() {
    return _next != null;
  }

  /**
   * @see Iterator#next()
   */
  @Override
  public T next() {
    if (!hasNext()) {
      throw new NoSuchElementException("no more elements available");
    }
    final T result = _next;
    // Reads the next element before returning, so hasNext stays accurate.
    _next = retrieve();
    return result;
  }

  /**
   * The remove operation is NOT supported and therefore will throw a {@link UnsupportedOperationException}.
   */
  @Override
  public void remove() {
    throw new UnsupportedOperationException("remove is not supported!");
  }
}
