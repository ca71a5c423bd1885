package de.galbevo.firstspirit.client.gui.relationgraph;

import java.util.Comparator;

/**
 * Universal sorting instance to sort relations using the {@link Comparator} for a model.
 *
 * @param <T> type of the object to be sorted
 */
public class RelationComparator<T> implements Comparator<Relation<T>> {

  private final Comparator<T> _comparator;
  private final boolean _compareTarget;

  /**
   * Creates a new sorter for relations.
   *
   * @param comparator    instance for the actual comparison
   * @param compareTarget <code>true</code> to compare the targets, otherwise the sources
   */
  public RelationComparator(final Comparator<T> comparator, final boolean compareTarget) {
    // Only one end of each relation is compared, so relations that share that end sort as equal
    // whatever their other end is.
    _comparator = comparator;
    _compareTarget = compareTarget;
  }

  /**
   * Factory to create a type safe sorter.
   *
   * @param comparator    comparator to compare objects
   * @param compareTarget <code>true</code> to compare the targets, otherwise the sources
   * @param <U>           type of objects
   * @return new {@link RelationComparator}
   */

  public static <U> RelationComparator<U> create(final Comparator<U> comparator, final boolean compareTarget) {
    // Lets the element type be inferred from the comparator argument, so callers don't need
    // explicit generics.
    return new RelationComparator<U>(comparator, compareTarget);
  }

  @Override
  public int compare(final Relation<T> o1, final Relation<T> o2) {
    // True sorts by target and false by source. The flag is fixed per instance, so each sort order
    // needs its own comparator.
    if (_compareTarget) {
      return _comparator.compare(o1.getTarget(), o2.getTarget());
    }
    return _comparator.compare(o1.getSource(), o2.getSource());
  }

}
