package de.galbevo.common.util;

import de.galbevo.common.function.UnaryFunction;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentMap;

/**
 * Util class for Collections.
 */
@SuppressWarnings("unchecked")
public final class CollectionUtil {

  /**
   * Private constructor to prevent instanciation.
   */
  private CollectionUtil() {}

  /**
   * Createst a deep clone of the given list by cloning alle elements
   * of the list. If the list or any element of the list implementes the
   * Cloneable interface, this method tries to invoke the right clone method.
   *
   * @param c the list to be cloned
   * @param <T> the element type
   * @return clone of the list
   * @throws CloneNotSupportedException if an elementcould not be cloned
   */
  public static <T extends de.galbevo.common.Cloneable<?>> List<T> deepClone(List<T> c) throws CloneNotSupportedException {
    // The collection overload returns the input's own clone or a new instance of its concrete
    // type, so the cast holds for the supported types.
    return (List<T>) deepClone((Collection<T>) c);
  }

  /**
   * Createst a deep clone of the given set by cloning alle elements
   * of the set. If the set or any element of the set implementes the
   * Cloneable interface, this method tries to invoke the right clone method.
   *
   * @param c the set to be cloned
   * @param <T> the element type
   * @return clone of the set
   * @throws CloneNotSupportedException if an elementcould not be cloned
   */
  public static <T extends de.galbevo.common.Cloneable<?>> Set<T> deepClone(Set<T> c) throws CloneNotSupportedException {
    return (Set<T>) deepClone((Collection<T>) c);
  }

  /**
   * Createst a deep clone of the given collection by cloning alle elements
   * of the collection. If the collection or any element of the collection
   * implementes the Cloneable interface, this method tries to invoke the right clone method.
   * Only {@link ArrayList}, {@link LinkedList}, {@link HashSet} and {@link Vector}
   * are supported.
   *
   * @param c the collection to be cloned
   * @param <T> the element type
   * @return clone of the collection
   * @throws CloneNotSupportedException if an elementcould not be cloned
   */
  public static <T extends de.galbevo.common.Cloneable<?>> Collection<T> deepClone(final Collection<T> c)
    throws CloneNotSupportedException {
    if(c == null) return null;

    Collection<T> clone;
    // A Cloneable collection is cloned to keep its class and settings. It is then emptied so that
    // only cloned elements, not the shared originals, end up in it.
    if(c instanceof de.galbevo.common.Cloneable<?> ) {
      clone = (Collection<T>) clone((de.galbevo.common.Cloneable<?>) c);
      clone.clear();
    } else {
      // instanceof also matches subclasses, which come back as the base class. Any other type,
      // such as a TreeSet, throws.
      if(c instanceof ArrayList) {
        clone = new ArrayList<T>(c.size());
      } else if(c instanceof LinkedList) {
        clone = new LinkedList<T>();
      } else if(c instanceof HashSet) {
        clone = new HashSet<T>(c.size());
      } else if(c instanceof Vector) {
        clone = new Vector<T>(c.size());
      } else {
        throw new CloneNotSupportedException(c.getClass().getName());
      }
    }

    return cloneCopy(c, clone);
  }

  /**
   * Copy and clone all entries from a source into a clone collection.
   *
   * @param source source
   * @param clone clone
   * @param <T> type of objects
   * @return clone collection
   * @throws CloneNotSupportedException if an element could not be cloned
   */
  public static <T extends de.galbevo.common.Cloneable<?>> Collection<T> cloneCopy(final Collection<T> source, final Collection<T> clone) throws CloneNotSupportedException {
    // A null source returns the clone unchanged. A null clone falls back to a deep clone of the
    // source.
    if (source != null) {
        if (clone == null) {
            return deepClone(source);
        } else {
          for(T o : source) {
            // Null elements stay null, because clone returns null for them.
            clone.add(clone(o));
          }
        }
    }
    return clone;
  }

  /**
   * If the given object implements the Cloneable interface, this method
   * tries to invoke the right clone method.
   *
   * @param o the object to be cloned
   * @return the clone
   * @throws CloneNotSupportedException if the object could not be cloned
   */
  public static <T extends de.galbevo.common.Cloneable<?>> T clone(T o) throws CloneNotSupportedException {
    return o == null ? null : (T) o.clone();
  }

  /**
   * Checks if a collection is null or empty.
   *
   * @param c the collection
   * @return <code>true</code> if the collection is empty
   */
  public static boolean isEmpty(Collection<?> c) {
    return c == null || c.isEmpty();
  }

  /**
   * @see Collection#toArray(Object[])
   */
  public static <T> T[] toArray(Collection<? super T> c, Class<T> clazz) {
    // Sized exactly so that toArray fills this array instead of allocating one. Elements not of
    // clazz cause an ArrayStoreException.
    final T[] result = (T[]) Array.newInstance(clazz, c.size());
    return c.toArray(result);
  }

  @findbugs.SuppressWarnings("BC_BAD_CAST_TO_CONCRETE_COLLECTION")
  public static <T> ArrayList<T> toArrayList(Iterator<T> it) {
    return addAll(it, new ArrayList<T>());
  }
  @findbugs.SuppressWarnings("BC_BAD_CAST_TO_CONCRETE_COLLECTION")
  public static <T> LinkedList<T> toLinkedList(Iterator<T> it) {
    return addAll(it, new LinkedList<T>());
  }
  @findbugs.SuppressWarnings("BC_BAD_CAST_TO_CONCRETE_COLLECTION")
  public static <T> HashSet<T> toHashSet(Iterator<T> it) {
    return addAll(it, new HashSet<T>());
  }
  /**
   * A null iterator leaves the collection unchanged. The collection passed in is returned so calls
   * can be chained.
   */
  public static <T,C extends Collection<? super T>> C addAll(Iterator<T> it, C collection) {
    if(it != null) {
      while(it.hasNext()) {
        collection.add(it.next());
      }
    }
    return collection;
  }

  /**
   * Creates an array of Ts from the specified arguments.
   *
   * @param <T> argument type
   * @param t arguments
   * @return array of Ts
   */
  public static <T> T[] array(T ... t) {
    // The varargs array itself is returned, not a copy.
    return t;
  }

  /**
   * Creates a list of Ts from the specified arguments.
   *
   * @param <T> argument type
   * @param t arguments
   * @return list of Ts
   */
  public static <T> List<T> list(T ... t) {
    // Copied into an ArrayList so the result can grow, unlike the fixed-size Arrays.asList view.
    return new ArrayList<T>(Arrays.asList(t));
  }

  /**
   * @return the given value if not {@code null}, or the instance in the map.
   */
  public static <K, V> V putIfAbsentAndGet(final ConcurrentMap<K, V> map, final K key, final V value) {
    // putIfAbsent returns the existing value or null. Racing callers therefore all get the value
    // that won.
    final V v = map.putIfAbsent(key, value);
    if (v != null) return v;
    return value;
  }

  /**
   * It never yields an element, so one raw instance serves all callers and element types.
   */
  public static final Iterator EMPTY_ITERATOR = Collections.emptyList().iterator();

  /**
   * Creates a new empty iterator.
   *
   * @param <E> the type parameter
   * @return the new iterator
   */
  public static <E> Iterator<E> emptyIterator() {
    return EMPTY_ITERATOR;
  }

  /**
   * An iterator that iterates another iterator and applies a {@link UnaryFunction} to every element.
   *
   * @param <T> output element type
   * @param <S> input element type
   */
  private static final class MappingIterator<T, S> implements Iterator<T> {
    /** Source iterator */
    private final Iterator<? extends S> _iterator;

    /** Transformer mapping input elements to output elements */
    private final UnaryFunction<T, S> _transformer;

    /**
     * Initializes a new iterator.
     *
     * @param iterator source iterator
     * @param transformer transformer
     */
    MappingIterator(final Iterator<? extends S> iterator, final UnaryFunction<T, S> transformer) {
      _iterator = iterator;
      _transformer = transformer;
    }

    /** @see Iterator#hasNext()  */
    @Override
    public boolean hasNext() {
      return _iterator.hasNext();
    }

    /** @see Iterator#next() */
    @Override
    public T next() {
      final S source = _iterator.next();
      // Mapping is lazy: the transformer runs once per next call and nothing is read ahead.
      return _transformer.invoke(source);
    }

    /** @see Iterator#remove() */
    @Override
    public void remove() {
      _iterator.remove();
    }
  }

  /**
   * Creates an iterator that applies a {@link UnaryFunction} to the elements of another iterator. The resulting iterator
   * delegates {@link Iterator#remove()} to the other iterator.
   *
   * @param iterator source iterator
   * @param transformer transformer
   * @param <A> input element type
   * @param <B> output element type
   * @return mapping iterator
   */
  public static <A, B> Iterator<B> mappedIterator(final Iterator<? extends A> iterator,
                                                  final UnaryFunction<B, A> transformer) {
    return new MappingIterator<B, A>(iterator, transformer);
  }

  /**
   * Filters all null elements from an iterator.
   *
   * @param iterator source iterator
   * @param <T> element type
   * @return filtered iterator
   */
  public static <T> Iterator<T> filterNulls(final Iterator<T> iterator) {
    // Only elements for which isValid returns true are passed on.
    return new FilteredIterator<T>(iterator) {
      @Override
      public boolean isValid(final T object) {
        return object != null;
      }
    };
  }

  /**
   * Removes all null elements from a list in-place.
   *
   * @param list the list to clean up
   * @param <T> element type
   * @return the list, with null elements removed
   */
  public static <T> List<T> removeNulls(final List<T> list) {
    // Removes through the iterator to avoid a ConcurrentModificationException. The list must
    // support removal.
    for (final Iterator<T> it = list.iterator(); it.hasNext();) {
      if (it.next() == null) {
        it.remove();
      }
    }
    return list;
  }

  /**
   * Returns a Map suitable for thread safe access. The returned map is based on a ConcurrentHashMap.
   * In addition to ConcurrentHashMap this version supports null keys and null values nonetheless.
   *
   * @return the new ConcurrentMap
   */
  public static <K, V> Map<K, V> createThreadSafeMap() {
    return createThreadSafeMap(4 /* a default initial capacity */);
  }

  /**
   * Returns a Map suitable for thread safe access. The returned map is based on a ConcurrentHashMap. In addition
   * to ConcurrentHashMap this version supports null keys and null values nonetheless.
   *
   * @return the new ConcurrentMap
   */
  public static <K, V> Map<K, V> createThreadSafeMap(final int initialCapacity) {
    return new NullSupportingThreadSafeMap<K, V>(initialCapacity);
  }

  /**
   * Returns a Dict suitable for thread safe access. The returned map is based on a ConcurrentHashMap.
   * In addition to ConcurrentHashMap this version supports null keys and null values nonetheless.
   *
   * @return the new ModifyableDict
   */
  public static <K, V> ModifyableDict<K, V> createThreadSafeDict() {
    return createThreadSafeDict(4 /* a default initial capacity */);
  }

  /**
   * Returns a Dict suitable for thread safe access. The returned map is based on a ConcurrentHashMap. In addition
   * to ConcurrentHashMap this version supports null keys and null values nonetheless.
   *
   * @return the new ModifyableDict
   */
  public static <K, V> ModifyableDict<K, V> createThreadSafeDict(final int initialCapacity) {
    return new NullSupportingThreadSafeMap<K, V>(initialCapacity);
  }

  /**
   * Returns a set suitable for concurrent access.
   *
   * @param <T>   item type
   * @return   the new set
   */
  public static <T> Set<T> createThreadSafeSet() {
    // newSetFromMap needs an empty map, so a new one is created on every call.
    return Collections.newSetFromMap(createThreadSafeMap());
  }

  /**
   * Returns a set suitable for concurrent access.
   *
   * @param initialCapacity hint for the backing map
   * @param loadFactor hint for the backing map
   * @param concurrencyLevel hint for the backing map
   * @param <T>   element type
   * @return   the new set
   */
  public static <T> Set<T> createThreadSafeSet(final int initialCapacity,
      final float loadFactor, final int concurrencyLevel) {
    return Collections.newSetFromMap(new NullSupportingThreadSafeMap<T, Boolean>(
        initialCapacity, loadFactor, concurrencyLevel));
  }

  public static <K, V> MapMaker<K, V> map(final K key, final V value) {
    return new MapMaker<K, V>(key, value);
  }

  /**
   * Collects chained puts in a HashMap, where later keys overwrite earlier ones. toMap returns
   * that map itself, so later puts on the maker still show up in it.
   */
  public static final class MapMaker<K, V> {
    private final HashMap<K, V> _map = new HashMap<K, V>();

    private MapMaker(final K key, final V value) {
      put(key, value);
    }

    public MapMaker<K, V> put(final K key, final V value) {
      _map.put(key, value);
      return this;
    }

    public Map<K, V> toMap() {
      return _map;
    }
  }

  /**
   * Compares by toString, so a null argument throws NullPointerException. Distinct objects with
   * equal strings compare as 0.
   */
  public static final Comparator<Object> TO_STRING_COMPARATOR = new Comparator<Object>() {
    @Override
    public int compare(final Object o1, final Object o2) {
      return o1.toString().compareTo(o2.toString());
    }
  };
}
