package de.galbevo.common.util;

import java.util.Set;

/**
 * Set whose elements keep an order and can be reached by index.
 */
public interface OrderedSet<E> extends Set<E> {

  /** Inserts the element at the index; gives the index it got. */
  int add(int index, E element) throws IndexOutOfBoundsException;

  int addFirst(E element);

  int addLast(E element);

  E get(int index) throws IndexOutOfBoundsException;

  /**
   * Unlike OrderedMap, an empty set throws IndexOutOfBoundsException here, not
   * NoSuchElementException.
   */
  E getFirst() throws IndexOutOfBoundsException;

  E getLast() throws IndexOutOfBoundsException;

  /** The index of the element, or -1. */
  int indexOf(E element);

  E remove(int index);

  E set(int index, E element) throws IndexOutOfBoundsException;
}
