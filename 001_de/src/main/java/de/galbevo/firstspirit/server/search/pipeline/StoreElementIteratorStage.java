/*
 * Walks store elements in breadth of queued iterators, turning each into a T. For every start
 * node, and for every element recovered from start() input, the node itself is queued first if it
 * has the child type, followed by an iterator over its children of that type. read() drains these
 * iterators in queue order and drops each one when it runs out, until maxN results are collected
 * or the queue is empty. Subclasses provide the conversion in both directions through toT and
 * fromT.
 */
package de.galbevo.firstspirit.server.search.pipeline;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Pipeline stage iterating store elements and their children of a given type.
 */
public abstract class StoreElementIteratorStage<E extends IDProvider, T> implements PipelineStage<T> {

	/**
	 * Holds only iterators that had at least one element when they were added, which lets read()
	 * call next() right after peek() without checking first.
	 */
	private final Queue<Iterator<E>> _iterators;
	private final Class<E> _childType;

	public StoreElementIteratorStage(final Class<E> type) {
		this(type, null);
	}

	public StoreElementIteratorStage(final Class<E> type, final Collection<IDProvider> startNodes) {
		this._childType = type;
		this._iterators = new LinkedList<Iterator<E>>();

		// A null collection of start nodes leaves the queue empty, so the stage does no work until
		// start() adds elements.
		if(startNodes != null) {
			for(final IDProvider e : startNodes){
				this.addIterators(e);
			}
		}
	}

	protected Class<E> getChildType() {
		return _childType;
	}

	@Override
	public boolean isRunning() {
		// Running means at least one queued iterator is left.
		return _iterators.peek() != null;
	}

	@Override
	public Collection<T> read(final int maxN, final long maxT) {
		Iterator<E> iterator = _iterators.peek();
		if(iterator == null) {
			return null;
		}
		
		final Collection<T> result = new ArrayList<T>();
		// Because this is a do-while loop, at least one element is returned even when maxN is zero
		// or negative.
		do {
			final E next = iterator.next();
			final T t = toT(next);
			result.add(t);

			// Moves on to the next iterator as soon as the current one runs out, so a single call
			// can return elements taken from several iterators.
			if(!iterator.hasNext()) {
				_iterators.poll();
				iterator = _iterators.peek();
				if(iterator == null) {
					return result;
				}
			}
		}
		while (result.size() < maxN);

		return result;
	}

	@Override
	public void start(final Collection<T> data) {
		for(T t : data) {
			final E element = fromT(t);
			// Values that fromT cannot map to a store element are skipped rather than failing the
			// whole start.
			if(element == null) {
				continue;
			}
			addIterators(element);
		}
	}

	private void addIterators(IDProvider element) {
		// The node itself is queued before its children, so it comes out first. Nodes of some
		// other type contribute only their children.
		if(_childType.isAssignableFrom(element.getClass())) {
			addSingleElement(_childType.cast(element));
		}

		addIterator(element.<E>getChildren(_childType, true).iterator());
	}

	protected void addSingleElement(E element) {
		if(element == null) {
			return;
		}

		// A null element is ignored, so no iterator is queued that would have nothing to return.
		this._iterators.add(new SingletonIterator<E>(element));
	}

	protected void addIterator(Iterator<E> iterator) {
		// Null or empty iterators are not queued, which keeps the queue rule that read() depends
		// on.
		if(iterator == null || !iterator.hasNext()) {
			return;
		}
		this._iterators.add(iterator);
	}

	// -------------------------------------------------------------------------------------------
	// Abstract implementation
	// -------------------------------------------------------------------------------------------

	/**
	 * Transforms a given store element into a T.
	 *
	 * @param element the store element to transform
	 * @return the t of this store element
	 */
	protected abstract T toT(final E element);

	/**
	 * Transforms a given T into a store element.
	 *
	 * @param t the t to transform
	 * @return the store element of this t
	 */
	protected abstract E fromT(final T t);

	// -------------------------------------------------------------------------------------------
	// Object interface
	// -------------------------------------------------------------------------------------------

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	// -------------------------------------------------------------------------------------------
	// Singleton iterator
	// -------------------------------------------------------------------------------------------

	private static final class SingletonIterator<E> implements Iterator<E> {

		private E _element;

		SingletonIterator(final E element) {
			this._element = element;
		}

		@Override
		public boolean hasNext() {
			return _element != null;
		}

		@Override
		public E next() {
			final E result = _element;
			if(result == null) {
				throw new NoSuchElementException();
			}
			// Clearing the field makes hasNext() return false afterwards, so the iterator hands
			// out its element exactly once.
			_element = null;
			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

}
