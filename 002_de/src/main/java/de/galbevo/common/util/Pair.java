package de.galbevo.common.util;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * A pair of two objects (key/value); equal when both parts are equal.
 *
 * @param <K> type of the first object (key)
 * @param <V> type of the second object (value)
 */
public class Pair<K, V> implements Map.Entry<K, V>, Serializable {
  private static final long serialVersionUID = 1L;

  private K _key;
  private V _value;

  /** An empty pair (both parts null). */
  public Pair() {
    this(null, null);
  }

  public Pair(final K key, final V value) {
    _key = key;
    _value = value;
  }

  /**
   * Factory method using type inference, e.g. {@code Pair<Integer, String> p = Pair.create(3, "3")}.
   */
  public static <K, V> Pair<K, V> create(final K key, final V value) {
    return new Pair<K, V>(key, value);
  }

  @Override
  public K getKey() {
    return _key;
  }

  /**
   * Changing the key of a pair kept in a hash set, or used as a map key, changes its hash code.
   */
  public void setKey(final K key) {
    _key = key;
  }

  @Override
  public V getValue() {
    return _value;
  }

  @Override
  public V setValue(final V value) {
    final V old = _value;
    _value = value;
    return old;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Only another Pair can be equal; any other Map.Entry compares unequal even with the same
    // parts.
    if (!(o instanceof Pair)) {
      return false;
    }
    final Pair<?, ?> other = (Pair<?, ?>) o;
    return Objects.equals(_key, other._key) && Objects.equals(_value, other._value);
  }

  @Override
  public int hashCode() {
    // Same formula as the Map.Entry hash code; null parts count as 0, and e.g. (3, 3) hashes to 3
    // ^ 3 = 0.
    return Objects.hashCode(_key) ^ Objects.hashCode(_value);
  }

  @Override
  public String toString() {
    return "(" + _key + ", " + _value + ')';
  }
}
