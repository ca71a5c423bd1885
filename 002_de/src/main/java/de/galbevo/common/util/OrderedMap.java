package de.galbevo.common.util;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Map whose entries keep an order and can be reached by index.
 */
public interface OrderedMap<K, V> extends Map<K, V> {

  /**
   * Index runs from 0 to size() - 1 in the kept order; an index outside that range throws.
   */
  Entry<K, V> get(int index) throws IndexOutOfBoundsException;

  Entry<K, V> getFirst() throws NoSuchElementException;

  Entry<K, V> getLast() throws NoSuchElementException;

  K getKey(int index) throws IndexOutOfBoundsException;

  V getValue(int index) throws IndexOutOfBoundsException;

  /** The index of the key, or -1. */
  int indexOf(K key);

  /** Replaces the entry at the index; gives the old value. */
  V put(int index, K key, V value) throws IndexOutOfBoundsException;

  /** Inserts the entry at the index; gives the index it got. */
  int add(int index, K key, V value) throws IndexOutOfBoundsException;

  int addFirst(K key, V value);

  int addLast(K key, V value);

  V remove(int index);

  /** Rebuilds the order from the entries (sorted if a comparator is set). */
  void reset();

  /** The keys in order. */
  List<K> keys();

  /**
   * Values come as a list in key order, so equal values stay as separate elements.
   */
  @Override
  List<V> values();
}
