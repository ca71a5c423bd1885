/*
 * Keeps a set of values that are held only weakly, by storing each one as a key of a WeakKeyCache
 * with one shared marker value, so a value drops out once nothing else refers to it.
 */
package de.galbevo.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WeakCache<V> implements Iterable<V> {

  private static final Object SOMETHING = new Object();
  private final WeakKeyCache<V, Object> _cache;

  public static <T> WeakCache<T> create(Collection<T> collection) {
    WeakCache<T> cache = new WeakCache<T>();
    for (T entry : collection) {
      cache.add(entry);
    }
    return cache;
  }

  public WeakCache() {
    _cache = new WeakKeyCache<V, Object>();
  }

  public void add(V value) {
    // setIfAbsent keeps the first of several equal values, so adding a duplicate still leaves one
    // entry.
    _cache.setIfAbsent(value, SOMETHING);
  }

  public boolean remove(V value) {
    return _cache.remove(value, SOMETHING);
  }

  public Iterator<V> iterator() {
    return _cache.keys();
  }

  public List<V> toList() {
    final ArrayList<V> list = new ArrayList<V>();
    for (V v : this) {
      list.add(v);
    }
    return list;
  }

}
