/*
 * Contract for storing a value under a key.
 */
package de.galbevo.firstspirit.common;

public interface Registry<K, V>
{
  void register(final K key, final V value);
}
