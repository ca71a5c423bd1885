package de.galbevo.common.util;

/**
 * Concurrent cache implementation based on {@link CacheImpl}, configured for weak references.
 *
 * @param <K>
 *          the type of the object holding the entries
 * @param <V>
 *          the type of the objects, that represent the entries. Needs to extend
 *          {@link Object}
 */
public final class ConcurrentWeakCache<K, V> extends CacheImpl<K,V> {

  /**
   * Constructor.
   */
  public ConcurrentWeakCache() {
    // False selects weak references in CacheImpl, per the class description.
    super(false);
  }
}
