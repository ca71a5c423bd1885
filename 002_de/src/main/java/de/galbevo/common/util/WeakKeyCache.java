package de.galbevo.common.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * thread safe map
 * - empty entries will be removed lazy!
 *
 */
public class WeakKeyCache<K, V> implements Cache<K, V> {

  /**
   * Entries are spread over a fixed number of lock-free queues; the count never changes after
   * construction.
   */
  private final Bucket<K, V>[] _buckets;
  protected final ConcurrentHashSet<EvictedListener<K>> _evictionListeners = new ConcurrentHashSet<EvictedListener<K>>();

  public WeakKeyCache() {
    this(15);
  }

  public WeakKeyCache(int bucketCount) {
    // A bucket count of 0 makes every lookup divide by zero and throw ArithmeticException.
    _buckets = (Bucket<K, V>[])new Bucket[bucketCount];
    for (int i = 0; i < bucketCount; i++) {
      _buckets[i] = new Bucket<K, V>();
    }
  }

  private Bucket<K, V> getBucket(int key) {
     // Masking clears the sign bit so negative hash codes still give a valid index, e.g. -1 ->
     // 0x7fffffff % 15 = 7, and Integer.MIN_VALUE -> 0.
     return _buckets[(key &0x7fffffff) % _buckets.length];
  }

  public boolean isSet(K key) {
    return getBucket(key.hashCode()).containsKey(key);
  }

  public V get(K key) {
    // Returns null both when the key is absent and when null is stored for it.
    return getBucket(key.hashCode()).findValue(key);
  }

  public V setIfAbsent(K key, V value) {
    final V old = getBucket(key.hashCode()).set(key, value, true);
    // Returns the value now stored: the existing one if the key was present, otherwise the given
    // one.
    return old != null ? old : value;   
  }

  public void set(K key, V value) {
    getBucket(key.hashCode()).set(key, value, false);
  }

  public V remove(K key) {
    // Listeners are notified before the bucket is searched, whether or not a matching entry
    // exists.
    cacheObjectEvicted(key);
    return getBucket(key.hashCode()).remove(key, null);
  }

  public boolean remove(K key, V expected) {
    cacheObjectEvicted(key);
    // The expected value must be non-null; true only if an equal key was found and its value
    // equals expected.
    return expected.equals(getBucket(key.hashCode()).remove(key, expected));
  }

  public Iterator<K> keys() {
    final List<Iterator<WeakKeyEntry<K, V>>> entryIterators = new ArrayList<Iterator<WeakKeyEntry<K, V>>>(_buckets.length);
    for (Bucket<K, V> bucket : _buckets) {
      entryIterators.add(bucket.iterator());
    }
    // Lazy and weakly consistent: entries added or removed during iteration may or may not be
    // seen.
    return new KeyIterator(new CompositeIterator<WeakKeyEntry<K, V>>(entryIterators.iterator()));
  }

  public Iterator<V> values() {
    // Unlike keys, values are copied into a snapshot list up front.
    final LinkedList<V> result = new LinkedList<V>();
    for (Bucket<K, V> bucket : _buckets) {
      bucket.fill(result);
    }
    return result.iterator();
  }

  public void clear() {
    for (Bucket<K, V> bucket : _buckets) {
      bucket.clear();
    }
  }

  public void addEvictedListener(EvictedListener<K> listener) {
    _evictionListeners.add(listener);
  }

  public void removeEvictedListener(EvictedListener<K> listener) {
    _evictionListeners.remove(listener);
  }

  protected void cacheObjectEvicted(K key) {
    for (EvictedListener<K> evictionListener : _evictionListeners) {
      evictionListener.entryEvicted(key);
    }
  }

  private final class EntriesIterator implements Iterator<Map.Entry<K, V>> {

    private final Iterator<WeakKeyEntry<K, V>> _iterator;
    private WeakKeyEntry<K, V> _next;
    /**
     * Strong reference to the upcoming key so it cannot be collected between hasNext and next.
     */
    private K _ref;

    private EntriesIterator(Iterator<WeakKeyEntry<K, V>> iterator) {
      _iterator = iterator;
      advance();
    }

    /**
     * Skips entries whose key was already collected; leaves _ref null when none remain.
     */
    private void advance() {
      _next = null;
      _ref = null;
      while (_iterator.hasNext() && _ref == null) {
        _next = _iterator.next();
        _ref = _next.get();
      }
    }

    public boolean hasNext() {
      return _ref != null;
    }

    public Map.Entry<K, V> next() {
      if (_ref == null) {
        throw new NoSuchElementException("no more elements!");
      }
      final Map.Entry<K, V> result = Pair.create(_ref, _next.getValue());
      advance();
      return result;
    }

    public void remove() {
      throw new UnsupportedOperationException("remove not supported!");
    }
  }

  private final class KeyIterator implements Iterator<K> {

    private final Iterator<Map.Entry<K, V>> _iterator;

    private KeyIterator(Iterator<WeakKeyEntry<K, V>> iterator) {
      _iterator = new EntriesIterator(iterator);
    }

    public boolean hasNext() {
      return _iterator.hasNext();
    }

    public K next() {
      return _iterator.next().getKey();
    }

    public void remove() {
      throw new UnsupportedOperationException("remove not supported!");
    }
  }

  /**
   * The key is weakly held but the value strongly, so a value that references its own key keeps
   * that entry alive.
   */
  private static final class WeakKeyEntry<K, V> extends WeakReference<K> {
    /**
     * Volatile so a value replaced by set is visible to other threads reading without a lock.
     */
    private volatile V _value;

    public WeakKeyEntry(K key, V value) {
      super(key);
      _value = value;
    }

    public V getValue() {
      return _value;
    }

    public void setValue(V value) {
      _value = value;
    }

  }

  /**
   * Entries with collected keys are never purged eagerly; each traversal below unlinks any it
   * passes.
   */
  private static final class Bucket<K, V> extends ConcurrentLinkedQueue<WeakKeyEntry<K, V>> {

    public Bucket() {
    }

    /**
     * Finds a value for the specified key (using the {@code equals} method of the key).
     *
     * @param key the key
     * @return null if no value was found, the value otherwise
     */
    public V findValue(K key) {
      final Iterator<WeakKeyEntry<K, V>> it = iterator();
      while (it.hasNext()) {
        final WeakKeyEntry<K, V> weakKeyEntry = it.next();
        final K k = weakKeyEntry.get();
        if (k == null) {
          it.remove();
        } else if (key.equals(k)) {
          return weakKeyEntry.getValue();
        }
      }
      return null;
    }

    /**
     * Removes a value for the specified key (using the {@code equals} method of the key) if the value is equal to the specified expected value.
     *
     * @param key      the key
     * @param expected the expected value (when null then any value is removed)
     * @return null if no value was found, the previous value otherwise
     */
    public V remove(K key, V expected) {
      final Iterator<WeakKeyEntry<K, V>> it = iterator();
      while (it.hasNext()) {
        final WeakKeyEntry<K, V> weakKeyEntry = it.next();
        final K k = weakKeyEntry.get();
        if (k == null) {
          it.remove();
        } else if (key.equals(k)) {
          final V v = weakKeyEntry.getValue();
          if (expected == null || expected.equals(v)) {
            it.remove();
          }
          return v;
        }
      }
      return null;
    }

    /**
     * Sets a value for the specified key (using the {@code equals} method of the key).
     *
     * @param key        the key
     * @param value      the value
     * @param ifAbsent true if the value should be set only if it is empty
     * @return null if no value was found, the previous value otherwise
     */
    public synchronized V set(K key, V value, boolean ifAbsent) {
      final Iterator<WeakKeyEntry<K, V>> it = iterator();
      while (it.hasNext()) {
        final WeakKeyEntry<K, V> weakKeyEntry = it.next();
        final K k = weakKeyEntry.get();
        if (k == null) {
          it.remove();
        } else if (key.equals(k)) {
          final V v = weakKeyEntry.getValue();
          // With ifAbsent an existing entry is left unchanged and its current value is returned.
          if (ifAbsent) {
            // do nothing
          } else {
            weakKeyEntry.setValue(value);
          }
          return v;
        }
      }
      // Reached only when no live entry has an equal key; the new entry is appended at the tail.
      offer(new WeakKeyEntry<K, V>(key, value));
      return null;
    }

    /**
     * Fills the specified list with the the values stored in this bucket.
     *
     * @param values the list
     */
    public void fill(List<V> values) {
      final Iterator<WeakKeyEntry<K, V>> it = iterator();
      while (it.hasNext()) {
        final WeakKeyEntry<K, V> weakKeyEntry = it.next();
        final K k = weakKeyEntry.get();
        if (k == null) {
          it.remove();
        } else {
          values.add(weakKeyEntry.getValue());
        }
      }
    }

    public boolean containsKey(K key) {
      final Iterator<WeakKeyEntry<K, V>> it = iterator();
      while (it.hasNext()) {
        final WeakKeyEntry<K, V> weakKeyEntry = it.next();
        final K k = weakKeyEntry.get();
        if (k == null) {
          it.remove();
        }
        else if (key.equals(k)) {
          return true;
        }
      }
      return false;
    }
  }
}
