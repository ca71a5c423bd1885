/*
 * Sums per-run counts over a sliding window of time / period slots: period 1000 and time 5000 give
 * five slots, so get() is the total of the last five runs.
 */
package de.galbevo.common.util;

/**
 * Summiert die Messwerte über ein gleitendes Fenster aus (time / period) Intervallen.
 */
public class IntervalMeasuring extends Measuring {
	private final int[] _window;
	private int _index;
	private int _total;

	public IntervalMeasuring(final long period, final long time) {
		_window = new int[(int) (time / period)];
		_index = 0;
	}

	@Override
	public void run() {
		super.run();

		final int result = super.reset();
		// The count since the last run replaces the oldest slot's count in the running total.
		_total += (result - _window[_index]);
		_window[_index] = result;
		_index = _index > 0 ? _index - 1 : _window.length - 1;
	}

	@Override
	public int get() {
		return _total;
	}
}
