/*
 * Counts events in an atomic counter and publishes them as snapshots. Each run() moves the count
 * gathered since the previous run into the value get() returns and zeroes the counter, while
 * reset() hands that snapshot out and zeroes it.
 */
package de.galbevo.common.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Zählt Ereignisse; get() liefert den beim letzten run() erfassten Stand.
 */
public class Measuring implements Counter {
	private int _last;
	private SimpleCounter _counter = new SimpleCounter();

	public void run() {
		_last = _counter.reset();
	}

	@Override
	public int get() {
		return _last;
	}

	@Override
	public void inc() {
		_counter.inc();
	}

	@Override
	public void inc(final int value) {
		_counter.inc(value);
	}

	public int reset() {
		final int last = _last;
		_last = 0;
		return last;
	}

	protected static class SimpleCounter implements Counter {
		private final AtomicInteger _counter = new AtomicInteger();

		@Override
		public int get() {
			return _counter.get();
		}

		@Override
		public final void inc() {
			_counter.incrementAndGet();
		}

		@Override
		public final void inc(final int value) {
			_counter.addAndGet(value);
		}

		public final int reset() {
			int result;
			// Retries until the compare-and-set swaps exactly the value it read for zero, so an
			// increment racing in between is never lost.
			do {
				result = _counter.get();
			} while (!_counter.compareAndSet(result, 0));
			return result;
		}
	}
}
