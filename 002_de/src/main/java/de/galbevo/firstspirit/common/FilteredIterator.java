/*
 * Wraps a source iterator and yields only the values the typed filter returns as non-null, looking
 * one match ahead so hasNext never touches the source. The lookahead starts in the constructor, so
 * the source is read as soon as this is created.
 */
package de.galbevo.firstspirit.common;

import de.galbevo.common.TypedFilter;
import de.galbevo.common.util.Filter;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FilteredIterator<T> implements Iterator<T>
{
	public static <T> Iterator<T> create(Iterator<?> iterator, Class<T> type) {
		return new FilteredIterator<T>(iterator, TypedFilter.create(type));
	}

	public static <T> Iterator<T> create(Iterator<?> iterator, Filter.TypedFilter<T> filter) {
		return new FilteredIterator<T>(iterator, filter);
	}

	final Filter.TypedFilter<T> _filter;

	final Iterator<?> _it;

	T _next;

	FilteredIterator(Iterator<?> iterator, Filter.TypedFilter<T> filter) {
		_it = iterator;
		_filter = filter;
		_next = getNextFittingEntry();
	}

	/**
	 * The value returned is the filter's result, not the raw source element. A null result counts
	 * as a rejection, so the loop goes on until a match or the end of the source.
	 */
	T getNextFittingEntry() {
		T next = null;
		while (_it.hasNext() && next == null) {
			next = _filter.filter(_it.next());
		}
		return next;
	}

	@Override
	public boolean hasNext() {
		return _next != null;
	}

	@Override
	public T next() throws NoSuchElementException {
		if (_next == null) throw new NoSuchElementException();
		T result = _next;
		_next = getNextFittingEntry();
		return result;
	}

	@Override
	public void remove() {
		throw new java.lang.UnsupportedOperationException("remove() not supported");
	}
}
