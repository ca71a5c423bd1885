package de.galbevo.common.util;

/**
 * Concurrent cache implementation based on {@link CacheImpl}, configured for soft references.
 *
 * @param <K>
 *          the type of the object holding the entries
 * @param <V>
 *          the type of the objects, that represent the entries. Needs to extend
 *          {@link Object}
 */
public final class ConcurrentSoftCache<K, V> extends CacheImpl<K,V> {

  /**
   * Constructor.
   */
  public ConcurrentSoftCache() {
    // True selects soft references in CacheImpl, per the class description.
    super(true);
  }

}
