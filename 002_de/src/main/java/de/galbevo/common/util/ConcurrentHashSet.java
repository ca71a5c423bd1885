/*
 * Implements a Set on the keys of a ConcurrentHashMap, mapping each present element to
 * Boolean.TRUE. Membership, add and remove go straight to the map. Bulk, array and iteration
 * operations go through the map's keySet view, so they see the map's weakly consistent state, not
 * a locked snapshot. The map rejects null elements.
 */
package de.galbevo.common.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A {@link java.util.Set} backed by a {@link java.util.concurrent.ConcurrentHashMap},
 * suitable for concurrent access. Like the backing map, it does not support
 * <code>null</code> elements.
 *
 */
public class ConcurrentHashSet <E> implements Set<E>, Serializable {
  /** static serial version UID */
  private static final long serialVersionUID = -2731597213684858154L;

  /** the map that implements this set */
  private final ConcurrentMap<E, Object> _map;

  /** Constructor */
  public ConcurrentHashSet() {
    _map = new ConcurrentHashMap<E, Object>();
  }

  /** Constructor */
  public ConcurrentHashSet(int initialCapacity, float loadFactor, int concurrencyLevel) {
    // The three arguments go unchanged to ConcurrentHashMap as its sizing and concurrency hints.
    _map = new ConcurrentHashMap<E, Object>(initialCapacity, loadFactor, concurrencyLevel);
  }

  private Set<E> keySet() {
    return _map.keySet();
  }

  @Override
  public boolean contains(Object e) {
    return _map.containsKey(e);
  }

  @Override
  public boolean add(E e) {
    // putIfAbsent is atomic, so when two threads add the same element only one sees null and gets
    // true.
    return _map.putIfAbsent(e, Boolean.TRUE) == null;
  }

  /**
   * Behaves exactly like add.
   */
  public boolean addIfAbsent(E e) {
    return _map.putIfAbsent(e, Boolean.TRUE) == null;
  }

  @Override
  public Object[] toArray() {
    return keySet().toArray();
  }

  @Override
  public <E> E[] toArray(E[] a) {
    return keySet().toArray(a);
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    return keySet().containsAll(c);
  }

  @Override
  public boolean addAll(Collection<? extends E> c) {
    // Not atomic as a whole: each element is added on its own, and the result is true if any was
    // new, so adding [a, b] to {a} returns true.
    boolean changed = false;
    for(E e : c) {
      if(add(e)) {
        changed = true;
      }
    }
    return changed;
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    return keySet().retainAll(c);
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    return keySet().removeAll(c);
  }

  @Override
  public boolean remove(Object e) {
    // Every stored value is Boolean.TRUE, so a non-null result means the element was present and
    // is now removed.
    return _map.remove(e) != null;
  }

  @Override
  public boolean isEmpty() {
    return _map.isEmpty();
  }

  @Override
  public void clear() {
    _map.clear();
  }

  @Override
  public Iterator<E> iterator() {
    return keySet().iterator();
  }

  @Override
  public int size() {
    return _map.size();
  }

  @Override
  public String toString() {
    return keySet().toString();
  }
}
