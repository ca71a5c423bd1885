package de.galbevo.firstspirit.server.search.pipeline;

import de.galbevo.common.base.Logging;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Node filter applied to a pipeline.
 */
public abstract class FilterStage<T> implements PipelineStage<T> {

	/**
	 * Null until start() is called. read() uses it without a null check, so it must not be called
	 * before start().
	 */
	private Iterator<T> _iterator;

	@Override
	public boolean isRunning() {
		return _iterator != null && _iterator.hasNext();
	}

	@Override
	public Collection<T> read(final int maxN, final long maxT) {
		if (_iterator.hasNext()) {
			// Fetch a tuple
			int count = 0;
			final Collection<T> result = new LinkedList<T>();
			// The loop runs at least once and stops at maxN accepted elements. It can return an
			// empty list if every element read was rejected. maxT is ignored.
			do {
				final T next = _iterator.next();
				count++;
				if (accept(next)) {
					result.add(next);
				}
			}
			while (result.size() < maxN && _iterator.hasNext());
			if (Logging.isDebugEnabled(getClass())) {
				Logging.logDebug("accepted " + result.size() + " of " + count + " elements.", getClass());
			}
			return result;
		} else {
			// there is no need to wait
			return null;
		}
	}

	@Override
	public void start(final Collection<T> data) {
		_iterator = data.iterator();
	}

	/**
	 * Tests whether the given element passes this filter.
	 *
	 * @param t - the element to test
	 * @return True or False
	 */
	protected abstract boolean accept(final T t);

	// -------------------------------------------------------------------------------------------
	// Object interface
	// -------------------------------------------------------------------------------------------

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

}
