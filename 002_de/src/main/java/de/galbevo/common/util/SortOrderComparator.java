package de.galbevo.common.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator, which sorts on the basis of a parameterizable SortOrder and a Comparable object.
 *
 * @param <T> type of the compared objects
 */
public class SortOrderComparator<T extends Comparable<? super T>> implements Comparator<T>, Serializable {
  private final SortOrder _sortOrder;
  private final ComparableRenderer<T> _renderer;

  /**
   * @param sortOrder the sort order to apply
   * @param renderer  renders the compared objects; identity rendering if {@code null}
   */
  public SortOrderComparator(SortOrder sortOrder, ComparableRenderer<T> renderer) {
    _sortOrder = sortOrder;
    // The identity renderer only casts, so compared values must already be of type T.
    _renderer = (renderer == null) ? this.<T>getIdentityRenderer() : renderer;
  }

  @SuppressWarnings({"unchecked"})
  private ComparableRenderer<T> getIdentityRenderer() {
    return new ComparableRenderer<T>() {
      @Override
      public T render(final Object object) {
        return (T) object;
      }
    };
  }

  /**
   * Constructor for identity-based rendering or pre-sorted comparables
   * @param sortOrder the sort order to apply
   */
  public SortOrderComparator(SortOrder sortOrder) {
    this(sortOrder, null);
  }


  @Override
  public int compare(T first, T second) {
    // Any order other than ASCENDING, including KEEP_ORDER, compares reversed.
    return (_sortOrder == SortOrder.ASCENDING) ? _compare(first, second) : _compare(second, first);
  }

  private int _compare(T first, T second) {
    // null sorts before every non-null value in ascending order, and after it in descending order.
    if (first == null) {
      return (second == null) ? 0 : -1;
    } else if (second == null) {
      return 1;
    } else {
      return _renderer.render(first).compareTo(_renderer.render(second));
    }
  }
}
