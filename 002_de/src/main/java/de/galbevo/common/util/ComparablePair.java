package de.galbevo.common.util;

/**
 * This class extends the Pair class by using comparation with the key and value.
 *
 * @param <K>  key type of the first object of the pair - has to be {@link Comparable}
 * @param <V>  value type of second object of the pair - has to be {@link Comparable}
 */
public class ComparablePair<K extends Comparable<? super K>, V extends Comparable<? super V>> extends Pair<K, V> implements Comparable<ComparablePair<K, V>> {
  private static final long serialVersionUID = 1L;

  /**
   * Creates a new pair of the two given objects (key/value).
   *
   * @param key the key object
   * @param value the value object
   */
  public ComparablePair(final K key, final V value) {
    super(key, value);
  }

  /**
   * Factory method for creating Pairs. Using this method we don't need a generic parameter but use type interference:
   * Example to use this method:
   * <pre>
   * ComparablePair<Integer, String> p = ComparablePair.create(3, "3").
   * </pre>
   *
   * @param key the key object
   * @param value the value object
   * @return the new pair of key and value
   */
  public static <K extends Comparable<? super K>, V extends Comparable<? super V>> ComparablePair<K, V> create(final K key, final V value) {
    return new ComparablePair<K, V>(key, value);
  }

  /**
   * @see Comparable#compareTo(Object)
   */
  @Override
  public int compareTo(final ComparablePair<K, V> other) {
    // check keys
    final int keysCompared = getKey().compareTo(other.getKey());
    // Orders by key first, then by value. Example: (1,"b") comes before (2,"a"), and (1,"a")
    // before (1,"b"). A null key or value throws NullPointerException.
    if(keysCompared != 0) {
      return keysCompared;
    } else {
      return getValue().compareTo(other.getValue());
    }
  }

}
