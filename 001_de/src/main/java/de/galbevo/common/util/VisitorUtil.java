package de.galbevo.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class VisitorUtil {

  /**
   * Static helpers only; no instances.
   */
  private VisitorUtil() {
    // left blank
  }

  /**
   * Visits all elements of the given Iterable with the given visitor.
   *
   * @param container the {@link Iterable} containing the elements
   * @param visitor the visitor that should be applied to every element of the given {@link Iterable}
   * @return the result of processing the last element of the {@link Iterable} with the {@link Visitor}.
   */
  public static <T, R> R visit(Iterable<T> container, Visitor<T, R> visitor) {
    // An empty container yields null.
    R result = null;
    for (T element : container) {
      result = visitor.visit(element);
    }
    return result;
  }

  /**
   * Maps all elements from the {@code source} using the given mapping function, and collects the results in a new list.
   *
   * @param source the {@link Iterable} containing the elements to map
   * @param mapper the mapping function that should be applied to every element of the given {@link Iterable}
   * @return the mapped elements collected in a {@link List}.
   */
  public static <T, R> List<R> map(Iterable<T> source, Visitor<T, R> mapper) {
    if (source instanceof Collection<?>) {
      // Presizes from the collection size to avoid growing the list; other Iterables start from
      // default capacity.
      return map(source, mapper, new ArrayList<R>(((Collection) source).size()));
    }

    return map(source, mapper, new ArrayList<R>());
  }

  /**
   * Maps all elements from the {@code source} using the given mapping function, and collects the results in the given {@code sink} collection.
   *
   * @param source the {@link Iterable} containing the elements to map
   * @param mapper the mapping function that should be applied to every element of the given {@link Iterable}
   * @param sink the collection where the mapped elements shall be collected
   * @return the given {@code sink} instance
   */
  public static <T, R, S extends Collection<? super R>> S map(Iterable<T> source, Visitor<T, R> mapper, S sink) {
    for (T t : source) {
      // Null results are added as they are; the sink's own rules decide on duplicates.
      sink.add(mapper.visit(t));
    }
    return sink;
  }

  /**
   * Applies the given {@link Visitor} {@code filter} to all elements of the given {@link Iterable}. If
   * the filter returns {@code true} the element is added to a new {@link List}, which returned at the end.
   *
   * @param source the source collection to filter elements from
   * @param filter the filter {@link Visitor} returning a {@link Boolean} for every element considered
   * @return a new {@link List} containing all element where the {@link Visitor} evaluated to {@code true}
   */
  public static <T> List<T> filter(Iterable<T> source, Visitor<T, Boolean> filter) {
    if (source instanceof Collection<?>) {
      // Sized for the worst case where every element passes.
      return filter(source, filter, new ArrayList<T>(((Collection) source).size()));
    }

    return filter(source, filter, new ArrayList<T>());
  }

  /**
   * Applies the given {@link Visitor} {@code filter} to all elements of the given {@link Iterable}. If
   * the filter returns {@code true} the element is added to the given collection.
   *
   * @param source the source collection to filter elements from
   * @param filter the filter {@link Visitor} returning a {@link Boolean} for every element considered
   * @param sink the collection to put all elements that passed the {@code filter}
   * @return the given {@code sink} collection containing all elements where the {@link Visitor} evaluated to {@code true}
   */
  public static <T, S extends Collection<? super T>> S filter(Iterable<T> source, Visitor<T, Boolean> filter, S sink) {
    for (T t : source) {
      // A null Boolean from the filter throws NullPointerException on unboxing.
      if (filter.visit(t)) {
        sink.add(t);
      }
    }
    return sink;
  }
}
