/*
 * Builds collections ordered by a SortOrder, with the renderer choosing which value of each
 * element is compared. ASCENDING and DESCENDING use a SortOrderComparator, either as the key order
 * of a TreeMap or for a one-off list sort.
 */
package de.galbevo.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility for creating different Collections using a custom SortOrder.
 *
 */
public class SortOrders {

  public static <K extends Comparable<? super K>, V> Map<K, V> emptyMap(SortOrder sortOrder, ComparableRenderer<K> renderer) {
    switch (sortOrder) {
      case ASCENDING:
      case DESCENDING:
        return new TreeMap<K, V>(new SortOrderComparator<K>(sortOrder, renderer));
      default:
        return new OrderDecoratingMap<K, V>();
    }
  }

  public static <K extends Comparable<? super K>> Iterable<K> sorted(SortOrder sortOrder, Iterable<K> sortables, ComparableRenderer<K> renderer) {
    List<K> result = new ArrayList<K>();
    for (K sortable : sortables) {
      result.add(sortable);
    }
    // For KEEP_ORDER the copy stays in the iteration order of sortables, and no comparator is
    // built.
    if (sortOrder != SortOrder.KEEP_ORDER) {
      Collections.sort(result, new SortOrderComparator<K>(sortOrder, renderer));
    }
    return result;
  }
}
