package de.galbevo.firstspirit.server.search.pipeline;

import de.galbevo.common.base.Logging;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Node filter applied to a pipeline.
 */
public abstract class FilterDelegateStage<T> implements PipelineStage<T> {

	/**
	 * Wraps a stage and keeps only the elements accepted by the filter; running state and start
	 * are passed straight to the delegate.
	 */
	private final PipelineStage<T> _delegate;

	public FilterDelegateStage(final PipelineStage<T> delegate) {
		_delegate = delegate;
	}

	@Override
	public boolean isRunning() {
		return _delegate.isRunning();
	}

	@Override
	public Collection<T> read(final int maxN, final long maxT) {
		if (!isRunning()) {
			return null;
		}
		// Fetch a tuple
		final long endTime = System.currentTimeMillis() + maxT;
		final Collection<T> results = new LinkedList<T>();
		int count = 0;
		while (System.currentTimeMillis() < endTime && results.size() < maxN) {
			final long timeLeft = endTime - System.currentTimeMillis();
			// Only the missing count is requested, but rejected elements still count toward
			// neither side, so one call may read many more elements than maxN.
			final Collection<T> next = _delegate.read(maxN - results.size(), timeLeft);
			if (next != null) {
				for (final T t : next) {
					count++;
					if (accept(t)) {
						results.add(t);
					}
				}
			} else {
				// delegate is finished, there is no need to wait
				if (Logging.isDebugEnabled(getClass())) {
					Logging.logDebug("accepted " + results.size() + " of " + count + " elements.", getClass());
				}
				// Null is returned only when nothing was accepted in this call. Otherwise the
				// accepted elements are handed out first, and the null is returned by the next
				// call.
				return results.isEmpty() ? null : results;
			}
		}
		if (Logging.isDebugEnabled(getClass())) {
			Logging.logDebug("accepted " + results.size() + " of " + count + " elements.", getClass());
		}
		return results;
	}

	@Override
	public void start(final Collection<T> data) {
		_delegate.start(data);
	}

	/**
	 * Tests whether the given element passes this filter.
	 *
	 * @param t - the element to test
	 * @return True or False
	 */
	protected abstract boolean accept(final T t);

}
