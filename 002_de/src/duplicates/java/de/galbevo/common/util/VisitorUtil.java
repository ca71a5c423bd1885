package de.galbevo.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Some functional stuff
 *
 */
public final class VisitorUtil {

  /**
   * Static helpers only, so instances are never created.
   */
  private VisitorUtil() {
  }


  /**
   * Visits the given iterable with the given visitor and returns the last result.
   *
   * @param iterable The iterable.
   * @param visitor  The visitor.
   * @return The last result.
   */
  public static <T, R> R visit(final Iterable<T> iterable, final Visitor<T, R> visitor) {
    // An empty iterable yields null, and so does a visitor whose last call returned null; the two
    // cases cannot be told apart.
    R result = null;
    for (final T t : iterable) {
      result = visitor.visit(t);
    }
    return result;
  }


  /**
   * Maps the given iterable with the given mapper and returns the resulting list.
   *
   * @param source The iterable.
   * @param mapper The mapper.
   * @return The resulting list.
   */
  public static <T, R> List<R> map(final Iterable<T> source, final Visitor<T, R> mapper) {
    // A Collection source presizes the list to its size so the list does not grow while it fills.
    return source instanceof Collection ? map(source, mapper, new ArrayList<R>(((Collection<T>)source).size())) : map(source, mapper, new ArrayList<R>());
  }


  /**
   * Maps the given iterable with the given mapper and puts the resulting list into the given collection.
   *
   * @param source The iterable.
   * @param mapper The mapper
   * @param sink   The collection that will become the resulting collection.
   * @return The given collection, that is the resulting collection.
   */
  public static <T, R, S extends Collection<? super R>> S map(final Iterable<T> source, final Visitor<T, R> mapper, final S sink) {
    // Elements are appended to whatever the sink already holds, in source order; the sink is
    // returned for chaining.
    for (final T t : source) {
      sink.add(mapper.visit(t));
    }
    return sink;
  }


  /**
   * Filters the given iterable with the given filter and returns the resulting list.
   *
   * @param source The iterable.
   * @param filter The filter. (keeps elements for which the filter returns {@code true})
   * @return The resulting list.
   */
  public static <T> List<T> filter(final Iterable<T> source, final Visitor<T, Boolean> filter) {
    // The list is presized to the full source size even though filtering may keep fewer elements.
    return source instanceof Collection ? filter(source, filter, new ArrayList<T>(((Collection<T>)source).size())) : filter(source, filter, new ArrayList<T>());
  }


  /**
   * Filters the given iterable with the given filter and puts the resulting list into the given collection.
   *
   * @param source The iterable.
   * @param filter The filter. (keeps elements for which the filter returns {@code true})
   * @param sink   The collection that will become the resulting collection.
   * @return The given collection, that is the resulting collection.
   */
  public static <T, S extends Collection<? super T>> S filter(final Iterable<T> source, final Visitor<T, Boolean> filter, final S sink) {
    for (final T t : source) {
      // The Boolean result is unboxed, so a filter returning null throws NullPointerException.
      if (filter.visit(t)) {
        sink.add(t);
      }
    }
    return sink;
  }

}
