package de.galbevo.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This Set implementation mimics the {@link OrderedSet} list interface.
 * It retains insertion order underneath.
 *
 * SUPPRESS CHECKSTYLE AbstractClassName (1000 lines)
 */
public class OrderDecoratingSet<E> implements OrderedSet<E>, Serializable {
	private static final long serialVersionUID = 2236041405752601796L;

   private final Set<E> _set;
	private ArrayList<E> _ordering;
	private transient volatile int _modifiedCount; // used for fail-fast on concurrent modification during iteration.

   /**
    * Instantiates a new order decorating set.
    *
	 * @param collection
	 *           a set to be decorated. May be null.
	 *
	 */
   @findbugs.SuppressWarnings("BC_BAD_CAST_TO_ABSTRACT_COLLECTION")
	public OrderDecoratingSet(final Collection<E> collection) {
		if (collection instanceof Set) {
			// A given Set is used directly rather than copied. Other collections are copied into a
			// new HashSet.
			_set = (Set<E>)collection;
		} else {
			_set = new HashSet<E>();
			if (collection != null) _set.addAll(collection);
		}

		_ordering = new ArrayList<E>(_set.size());
		if (collection != null) _ordering.addAll(collection instanceof Set ? collection : new LinkedHashSet<E>(collection));

		_modifiedCount = 0;
	}

	/**
	 * Instantiates a new empty order decorating set.
	 */
   public OrderDecoratingSet() {
      this(null);
   }

	/**
	 * Instantiates a new order decorating set.
	 *
	 * @param initialCapacity
	 *           same semantics as the corresponding parameter in java.util.HashSet
	 *
	 */
   public OrderDecoratingSet(final int initialCapacity) {
      this(new HashSet<E>(initialCapacity));
   }

	/* (non-Javadoc)
	 * @see java.util.Set#clear()
	 */
	public void clear() {
		_set.clear();
		_ordering.clear();
		_modifiedCount++;
	}

	/* (non-Javadoc)
	 * @see de.galbevo.common.util.OrderedSet#add(int, E)
	 */
	public int add(int index, final E element) throws IndexOutOfBoundsException {
		boolean notExisted = _set.add(element);
		int oldIndex = -1;

		// An existing element is moved rather than duplicated. For example, [a,b,c] with
		// addLast(a) removes a, clamps index 3 to 2, and gives [b,c,a].
		if (!notExisted) {
			oldIndex = _ordering.indexOf(element);
			_ordering.remove(oldIndex);
			if (index > _ordering.size()) {
				// this could happen during addLast
				index = _ordering.size();
			}
		}
		_ordering.add(index, element);
		// Returns the previous index, or -1 if the element is new.
		return oldIndex;
	}

	/* (non-Javadoc)
	 * @see de.galbevo.common.util.OrderedSet#addFirst(E)
	 */
	public int addFirst(final E element) {
		return add(0, element);
	}

	/* (non-Javadoc)
	 * @see de.galbevo.common.util.OrderedSet#addLast(E)
	 */
	public int addLast(final E element) {
		return add(_set.size(), element);
	}

	/* (non-Javadoc)
	 * @see de.galbevo.common.util.OrderedSet#get(int)
	 */
	public E get(final int index) throws IndexOutOfBoundsException {
      return _ordering.get(index);
	}

	/* (non-Javadoc)
	 * @see de.galbevo.common.util.OrderedSet#getFirst()
	 */
	public E getFirst() throws IndexOutOfBoundsException {
      return get(0);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see de.galbevo.common.util.OrderedSet#getLast()
	 */
	public E getLast() throws IndexOutOfBoundsException {
      // getLast returns null on an empty set, whereas getFirst throws.
      if (!_set.isEmpty()) {
         return get(_set.size() - 1);
      } else {
         return null;
      }
	}

	/* (non-Javadoc)
	 * @see de.galbevo.common.util.OrderedSet#indexOf(E)
	 */
	public int indexOf(final E node) {
		return _ordering.indexOf(node);
	}

	/* (non-Javadoc)
	 * @see de.galbevo.common.util.OrderedSet#remove(int)
	 */
	public E remove(final int index) {
      // An invalid index throws IndexOutOfBoundsException from the list.
      final E element = _ordering.remove(index);
      if (element != null) {
         _set.remove(element);
      }
		return element;
	}

	public E set(final int index, final E element) throws IndexOutOfBoundsException {
		final E oldElement = get(index);

		// The replaced element leaves the membership set, so it is no longer contained.
		if (oldElement != null) {
			_set.remove(oldElement);
		}
		final int oldIndex = _set.add(element) ? -1 : _ordering.indexOf(element);
		_ordering.set(index, element);
		if (oldIndex >= 0) {
			_ordering.remove(oldIndex);
		}

		return oldElement;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.util.Set#add(java.lang.Object)
	 */
	public boolean add(final E o) {
		// Returns true only for a new element. An existing one is still moved to the end.
		return addLast(o) == -1;
	}

	/* (non-Javadoc)
	 * @see java.util.Set#addAll(java.util.Collection)
	 */
	public boolean addAll(final Collection<? extends E> collection) {
		boolean changed = false;
		for (E e : collection) {
			changed |= add(e);
		}
		return changed;
	}

	/* (non-Javadoc)
	 * @see java.util.Set#contains(java.lang.Object)
	 */
	public boolean contains(final Object o) {
		return _set.contains(o);
	}

	/* (non-Javadoc)
	 * @see java.util.Set#containsAll(java.util.Collection)
	 */
	public boolean containsAll(final Collection<?> c) {
		return _set.containsAll(c);
	}

	/* (non-Javadoc)
	 * @see java.util.Set#isEmpty()
	 */
	public boolean isEmpty() {
		return _set.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.util.Set#iterator()
	 */
	public Iterator<E> iterator() {
		final Iterator<E> it = _ordering.iterator();
		return new Iterator<E>() {
			private E _last;

			public boolean hasNext() {
				return it.hasNext();
			}

			public E next() {
				_last = it.next();
				return _last;
			}

			public void remove() {
				it.remove();
				_set.remove(_last);
			}
		};
	}

	/* (non-Javadoc)
	 * @see java.util.Set#remove(java.lang.Object)
	 */
	public boolean remove(final Object element) {
		_ordering.remove(element);
		return _set.remove(element);
	}

	/* (non-Javadoc)
	 * @see java.util.Set#removeAll(java.util.Collection)
	 */
	public boolean removeAll(final Collection<?> collection) {
		_ordering.removeAll(collection);
		return _set.removeAll(collection);
	}

	/* (non-Javadoc)
	 * @see java.util.Set#retainAll(java.util.Collection)
	 */
	public boolean retainAll(final Collection<?> collection) {
		_ordering.retainAll(collection);
		return _set.retainAll(collection);
	}

	/* (non-Javadoc)
	 * @see java.util.Set#size()
	 */
	public int size() {
		return _set.size();
	}

	/* (non-Javadoc)
	 * @see java.util.Set#toArray()
	 */
	public Object[] toArray() {
		// The array follows insertion order, not the iteration order of _set.
		return _ordering.toArray(new Object[size()]);
	}

	/* (non-Javadoc)
	 * @see java.util.Set#toArray(T[])
	 */
	public <T> T[] toArray(final T[] a) {
		return _ordering.toArray(a);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		final OrderDecoratingSet that = (OrderDecoratingSet)o;

		if (!_set.equals(that._set))
			return false;

		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return _set.hashCode();
	}

}
