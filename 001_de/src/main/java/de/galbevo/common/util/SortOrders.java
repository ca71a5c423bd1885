package de.galbevo.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility class to work with {@link SortOrder}.
 */
public class SortOrders {

  /**
   * Creates a {@link Map} instance that sorts its entries on insertion with the given {@link SortOrder} or if supplied
   * keeps the insertion order when {@link SortOrder#KEEP_ORDER} is supplied.
   *
   * @param sortOrder how the {@link Map} shall sort its entries.
   * @param renderer  a renderer function for key values
   * @param <K>       the type of the {@link Map} entries keys.
   * @param <V>       the type of the {@link Map} entries values.
   */
  public static <K extends Comparable<? super K>, V> Map<K, V> emptyMap(SortOrder sortOrder, ComparableRenderer<K> renderer) {
    // A null sortOrder throws NullPointerException at the switch.
    switch (sortOrder) {
      case ASCENDING:
      case DESCENDING:
        // TreeMap keeps only one of keys the comparator finds equal.
        return new TreeMap<K, V>(new SortOrderComparator<K>(sortOrder, renderer));
      case KEEP_ORDER:
      default:
        // Any unhandled order falls back to insertion order.
        return new OrderDecoratingMap<K, V>();
    }
  }

  /**
   * Sorts the given elements with the given {@link SortOrder}.
   *
   * @param sorted     the elements to sort
   * @param sortOrder  the {@link SortOrder} to apply
   * @param renderer   the renderer to use for conversion
   */
  public static <K extends Comparable<? super K>> Iterable<K> sorted(SortOrder sortOrder, Iterable<K> sorted, ComparableRenderer<K> renderer) {
    // Copies first so the input is never reordered, even for KEEP_ORDER.
    List<K> toSort = new ArrayList<K>();
    for (final K sortable : sorted) {
      toSort.add(sortable);
    }
    if (sortOrder != SortOrder.KEEP_ORDER) {
      // Collections.sort is stable, so equal elements keep their input order.
      Collections.sort(toSort, new SortOrderComparator<K>(sortOrder, renderer));
    }
    return toSort;
  }

}
