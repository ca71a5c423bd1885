package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.util.Filter;

/**
 * Provides a filter that accepts only up to a maximum number of elements. The
 * filter may optionally be prefiltered with {@link Filter}.
 */
class UpperBoundFilter<E> implements Filter<E>, de.galbevo.common.Cloneable<Filter<E>> {
	/**
	 * Part of the clone contract; accept() decrements _amount, so each copy keeps its own
	 * remaining count.
	 */
	private static final long serialVersionUID = 1L;
	
	private final Filter<E> _filter;
	private long _amount;

	/**
	 * Create a new upper bound Filter.
	 * @param filter the filter
	 * @param amount the <code>long</code>
	 */
	public UpperBoundFilter(Filter<E> filter, long amount) {
		_filter = filter;
		_amount = amount;
	}

	/**
	 * -1 means no limit and 0 means the quota is used up. Elements rejected by the prefilter still
	 * return true and only leave the count unchanged. With amount 2, the third matching element is
	 * the first one rejected.
	 */
	@Override
	public boolean accept(E element) {
		// amount is -1: endless list
		if (_amount == -1) {
			return true;
		}
		// amount is 0: finished
		else if (_amount == 0) {
			return false;
		}
		// filter is empty OR prefilter result is true
		else if (_filter == null || _filter.accept(element)) {
			// decrement
			_amount--;
		}
		return true;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Filter<E> clone() {
		// A prefilter that is not Cloneable is shared between the copy and this filter. The copy
		// starts from the current remaining count, not the initial one.
		Filter<E> innerFilter = _filter;
		if (_filter instanceof de.galbevo.common.Cloneable) {
			innerFilter = ((de.galbevo.common.Cloneable<Filter<E>>) _filter).clone();
		}
		return new UpperBoundFilter<>(innerFilter, _amount);
	}
}
