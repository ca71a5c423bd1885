package de.galbevo.common.util;

/**
 * Visitor Interface.
 * Visitors are implementations used to work with elements which are stored
 * in another data structure.
 *
 * @param <E> the element type
 * @param <R> the result type
 */
public interface Visitor<E, R> {

  /**
   * Visits one element.
   *
   * @param e the element to visit
   * @return the visit result
   */
  R visit(E e);

}
