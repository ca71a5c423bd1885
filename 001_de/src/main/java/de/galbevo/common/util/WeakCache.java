package de.galbevo.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * a weak cache implementation.
 * This class internally uses a {@link WeakKeyCache}, so every entry will be
 * removed automatically when there are no more references to it and the
 * next garbage collection occurs.
 * 
 * <p>Usage:
 * <pre>
 * List<Stuff> stuff = ...
 * WeakCache<Stuff> all = new WeakCache<Stuff>();
 * for (Iterator<Stuff> iterator = stuff.iterator(); iterator.hasNext(); ) {
 *   all.add(iterator.next());
 * }
 * </pre>
 * 
 */
public class WeakCache<V> implements Iterable<V> {

  /**
   * Placeholder value; only keys matter, and remove compares against this exact object.
   */
  private static final Object SOMETHING = new Object();

  private final WeakKeyCache<V, Object> _cache;
  
  /**
   * Constructs a new WeakCache.
   */
  public WeakCache() {
    _cache = new WeakKeyCache<V, Object>();
  }
  
  /**
   * Constructs and returns a new WeakCache from a collection of objects.
   * @param <T> the type of objects to cache
   * @param collection the collection containing objects
   * @return a cache filled with objects from the	collection
   */
  public static <T> WeakCache<T> create(Collection<T> collection) {
    WeakCache<T> cache = new WeakCache<T>();
    for (T entry : collection) {
      cache.add(entry);
    }
    return cache;
  }
  
  /**
   * Adds an object to the cache if not already in.
   * @param value the value to add
   */
  public void add(V value ) {
    // Equal values collapse into one entry, the first one kept.
    _cache.setIfAbsent(value, SOMETHING);
  }
  
  /**
   * Removes an object from the cache.
   * @param value the value to remove
   * @return {@code true} if the value was cached
   */
  public boolean remove(V value) {
    return _cache.remove(value, SOMETHING);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Iterator<V> iterator() {
    // Entries collected by garbage collection may disappear between calls, so iteration order and
    // count are not stable.
    return _cache.keys();
  }

  /**
   * Converts the cache to a list of objects
   * @return a list of objects
   */
  public List<V> toList() {
    // A snapshot of the values still reachable at this moment.
    final ArrayList<V> list = new ArrayList<V>();
    for (V entry : this) {
      list.add(entry);
    }
    return list;
  }
}
