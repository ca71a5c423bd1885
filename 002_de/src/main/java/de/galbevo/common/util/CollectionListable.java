package de.galbevo.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Listable, backed by a collection.
 * @param <T> the item type
 */
public class CollectionListable<T> implements Listable<T> {

  /* private members */
  private final Collection<T> _collection;

  /**
   * Creates a new listable for the given collection.
   *
   * @param collection the collection
   */
  public CollectionListable(final Collection<T> collection) {
    // The collection is kept as given, so later changes to it show through this listable.
    _collection = collection;
  }

  /**
   * Creates a new listable, backed by a single object.
   *
   * @param singleton the backing object
   * @param <U> the item type
   * @return listable containing the single object
   */
  public static <U> Listable<U> singletonListable(final U singleton) {
    return new CollectionListable<U>(Collections.singletonList(singleton));
  }

  /**
   * Creates a new listable, backed by a list of elements.
   *
   * @param elements the elements to put in the listable
   * @param <U> the item type
   * @return listable containing the elements
   */
  public static <U> Listable<U> create(U... elements) {
    // Arrays.asList is fixed size and backed by the varargs array.
    return new CollectionListable<U>(Arrays.asList(elements));
  }

  public static <U> Listable<U> create(Collection<U> collection) {
    return new CollectionListable<U>(collection);
  }

  /**
   * @see de.galbevo.common.util.Listable#getFirst()
   */
  @findbugs.SuppressWarnings("BC_BAD_CAST_TO_ABSTRACT_COLLECTION")
  @Override
  public T getFirst() {
    // Returns null for an empty collection, and also when the first element is null.
    if(_collection.size() == 0) {
      return null;
    }
    if(_collection instanceof List) {
      return ((List<T>) _collection).get(0);
    } else {
      return _collection.iterator().next();
    }
  }

  /**
   * @see de.galbevo.common.util.Listable#toList()
   */
  @findbugs.SuppressWarnings("BC_BAD_CAST_TO_ABSTRACT_COLLECTION")
  @Override
  public List<T> toList() {
    // A List is returned as is, so changes to the result change this listable. Other collections
    // get a fresh copy.
    if(_collection instanceof List) {
      return (List<T>) _collection;
    } else {
      return new ArrayList<T>(_collection);
    }
  }

  /**
   * @see de.galbevo.common.util.Listable#iterator()
   */
  @Override
  public Iterator<T> iterator() {
    return _collection.iterator();
  }
}
