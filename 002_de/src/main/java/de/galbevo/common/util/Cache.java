package de.galbevo.common.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;

/**
 * <p>This interface describes a map-like data container that does not guarantee that
 * data will actually be included once it is put in there...</p>
 *
 * The main restriction to note here is, that the cache might choose to drop or flush its data (partly or completely)
 * and from then on only return <code>null</code> for the dropped/flushed data.
 *
 * @see Factory
 */
public interface Cache<K, V> extends Dict<K, V> {
  /* -------------------- [begin] adders, removers and setters -------------------- */

  /**
   * <p>This method adds a value with key to the cache but only if no value is already associated with the key</p>
   *
   * @param key   The key of the value to store
   * @param value The value to store
   *
   * @return The previous value if any else null
   */
  V setIfAbsent(K key, V value);

  /**
   * <p>Adds a value with key to the cache</p>
   *
   * @param key   The key of the value to store
   * @param value The value to store
   */
  void set(K key, V value);

  /**
   * <p>Removes the value for key from the cache and returns it</p>
   *
   * @param key The key to query
   *
   * @return The value for key or null if none is present in this dictionary.
   */
  V remove(K key);

  /**
   * <p>Returns an iterator over the keys of this cache</p>
   *
   * @return The key iterator
   */
  Iterator<K> keys();

  /**
   * <p>Returns an iterator over the values of this cache</p>
   *
   * @return The value iterator
   */
  Iterator<V> values();

  /**
   * <p>Removes key-value pair from the cache if a value is associated with the key</p>
   *
   * @param key   The key of the value to remove
   * @param value The value to expect for the key
   *
   * @return True if <code>key-value</code> was removed
   */
  boolean remove(K key, V value);
  /* -------------------- [end] adders, removers and setters -------------------- */

  /**
   * <p>Clears this cache, i.e. it is guaranteed that isSet(key) for any key is false afterwards</p>
   */
  void clear();

  /**
   * <p>Registers a listener that is notified when an entry is evicted</p>
   *
   * @param listener The listener to add
   */
  void addEvictedListener(EvictedListener<K> listener);

  /**
   * <p>Unregisters a previously added eviction listener</p>
   *
   * @param listener The listener to remove
   */
  void removeEvictedListener(EvictedListener<K> listener);

  /**
   * Notified with the key of each entry that the cache drops on its own.
   */
  interface EvictedListener<K> {
    void entryEvicted(K key);
  }

  /**
   * <p>This factory class is used to create cache instances.</p>
   */
  final class Factory {
    /**
     * <p>Private ctor to avoid instantiation.</p>
     */
    private Factory() {
    }

    /**
     * <p>Creates a new cache. The kind of created cache is derivated from the given flag.</p>
     * @param useWeakReferences If <code>true</code> a weak reference cache will be created, otherwise a soft reference cache.
     * @return A new cache which is capable of storing keys and values.
     */
    public static <K, V> Cache<K, V> create(final boolean useWeakReferences) {
      // No LRU size is passed, so this always gives an unbounded reference cache.
      return create(useWeakReferences ? CacheType.WEAK : CacheType.SOFT);
    }

    /**
     * <p>Creates a new cache. The kind of created cache, is derivated from the given parameter. If the
     * <code>lruSize</code> is greater than <code>0</code>, a LRU cache will be created.</p>
     * @param lruSize Specifies the max number of elements to store in a LRU managed cache.
     * @return A new cache which is capable of storing keys and values.
     */
    public static <K, V> Cache<K, V> create(final int lruSize) {
      // -999999 is a reserved value that selects the shared bypass cache.
      if (lruSize == -999999) {
        return createBypassCache();
      }
      // A value below -1 selects a weak LRU cache of the absolute size; for example, -500 gives a
      // weak LRU cache of 500. Any other value selects a soft one, and -1 and 0 are special-cased
      // in create(int, boolean).
      if (lruSize < -1) {
        return create(-lruSize, false);
      } else {
        return create(lruSize, true);
      }
    }

    /**
     * <p>Creates a new cache. The kind of created cache, is delegated from the given parameter.</p>
     * @param type Specifies the type of the new cache.
     * @return A new cache which is capable of storing keys and values.
     */
    public static <K, V> Cache<K, V> create(final CacheType type) {
      return create(type, 0);
    }

    /**
     * <p>Creates a new cache. The kind of created cache, is delegated from the given parameter.</p>
     * @param type Specifies the type of the new cache.
     * @param lruSize Specifies the number of elements that are cached, before the least used element is evicted.
     * @return A new cache which is capable of storing keys and values.
     */
    public static <K, V> Cache<K, V> create(final CacheType type, final int lruSize) {
      switch (type) {
        case HARD : {
          // HARD ignores lruSize.
          return new ConcurrentHardCache<K, V>();
        }
        case WEAK : {
          // A size below 1 means no LRU limit, so a plain reference cache is returned.
          if (lruSize < 1) {
            return new ConcurrentWeakCache<K, V>();
          }
          return new LeastRecentlyUsedCache<K, V>(lruSize, false);
        }
        case SOFT : {
          if (lruSize < 1) {
            return new ConcurrentSoftCache<K, V>();
          }
          return new LeastRecentlyUsedCache<K, V>(lruSize, true);
        }
        case BYPASS : {
          return createBypassCache();
        }
        default: {
          throw new UnsupportedOperationException("cache type " + type + " is not supported");
        }
      }
    }

    /**
     * <p>Creates a new cache. The string's format is the CacheType as String Enumeration Value, optionally
     * followed by '_' and a LRU size (e.g. "WEAK", "SOFT_10000"), as this method simply breaks up the string and
     * delegates to {@link #create}.</p>
     * @param cacheTypeAsString The transformed cache type and/or lru size.
     * @return A new cache which is capable of storing keys and values.
     */
    public static <K, V> Cache<K, V> create(final String cacheTypeAsString) {
      // Only the first underscore separates type from size; an unknown type name or a non-numeric
      // size throws.
      final int underscoreIndex = cacheTypeAsString.indexOf('_');
      if (underscoreIndex != -1) {
        final CacheType cacheType = CacheType.valueOf(cacheTypeAsString.substring(0, underscoreIndex));
        final int lruSize = Integer.parseInt(cacheTypeAsString.substring(underscoreIndex + 1));
        return create(cacheType, lruSize);
      } else {
        final CacheType cacheType = CacheType.valueOf(cacheTypeAsString);
        return create(cacheType);
      }
    }

    /**
     * <p>Creates a singleton bypass cache instance which returns the current value in every method which sets data.</p>
     * @return A singleton bypass cache instance.
     */
    public static <K, V> Cache<K, V> createBypassCache() {
      // One raw shared instance serves every key and value type; the cast is unchecked because it
      // holds no data.
      @SuppressWarnings("unchecked") final Cache<K, V> result = BYPASS_CACHE;
      return result;
    }

    /**
     * <p>Creates a new cache. <code>-1</code> yields a weak reference cache, <code>0</code> a soft reference cache,
     * any other size a LRU cache of that size.</p>
     * @param lruSize Specifies the max number of elements to store in a LRU managed cache.
     * @param useSoftReferences If <code>true</code> the LRU cache uses soft references, otherwise weak references.
     * @return A new cache which is capable of storing keys and values.
     */
    public static <K, V> Cache<K, V> create(final int lruSize, final boolean useSoftReferences) {
      // -1 gives an unbounded weak cache and 0 an unbounded soft cache, whatever the flag says.
      if (lruSize == -1) {
        return create(CacheType.WEAK, 0);
      }
      if (lruSize == 0) {
        return create(CacheType.SOFT, 0);
      }
      return create(useSoftReferences ? CacheType.SOFT : CacheType.WEAK, lruSize);
    }

    /* ------------------------------------------------------------------------------------------- */

    /**
     * <p>Implementation of a bypass cache used within the {@link Factory}.</p>
     */
    private static final class BypassCache<K, V> implements Cache<K, V>, Serializable {
      private static final long serialVersionUID = 0L;

      /**
       * Nothing is stored, so the given value is returned as if it had just been set.
       */
      public V setIfAbsent(final K key, final V value) {
        return value;
      }

      public void set(final K key, final V value) {
        // do nothing
      }

      public V remove(final K key) {
        // do nothing
        return null;
      }

      public Iterator<K> keys() {
        return Collections.<K>emptySet().iterator();
      }

      public Iterator<V> values() {
        return Collections.<V>emptySet().iterator();
      }

      public boolean remove(final K key, final V value) {
        // do nothing
        return false;
      }

      public void clear() {
        // do nothing
      }

      public boolean isSet(K key) {
        // Reports no key as set, so every get returns null.
        return false;
      }

      public V get(K key) {
        return null;
      }

      public void addEvictedListener(final EvictedListener<K> listener) {
        // do nothing
      }

      public void removeEvictedListener(final EvictedListener<K> listener) {
        // do nothing
      }
    }

    /* -------------------------------------------------------------------------------------------- */

    /**
     * <p>The singleton bypass cache instance.</p>
     */
    private static final BypassCache BYPASS_CACHE = new BypassCache();
  }
}
