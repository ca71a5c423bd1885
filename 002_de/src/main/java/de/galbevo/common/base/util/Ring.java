package de.galbevo.common.base.util;

/**
 * This is a ring buffer implementation for long values.
 */
public class Ring {
	/** the time slots */
	private final long _values[];

	/** the current time slot index */
	private int _current;

	/** the last time slot index */
	private int _last;

	/**
	 * Builds a ring buffer with the given capacity.
	 *
	 * @param nSlots amount of time slots
	 */
	public Ring(final int nSlots) {
		// A capacity of zero leaves no slots, so the nextIdx call below and every later add or
		// range fail with an index error.
		_values = new long[nSlots];
		_last = _values.length - 1;
		// Slots are walked downwards, so the newest value sits at _current and the oldest at
		// nextIdx(_current); with 3 slots, _last is 2 and _current starts at 1.
		_current = nextIdx(_last);
	}

	/**
	 * This adds a time value to the ring and moves the current and last
	 * time slot index on.
	 *
	 * @param value the current time
	 */
	public void add(final long value) {
		_last = _current;
		_current = nextIdx(_current);
		// Overwrites the oldest slot; for capacity 3 after construction the first add writes index
		// 0, then 2, then 1.
		_values[_current] = value;
	}

	/**
	 * Gets the capacity of the ring.
	 *
	 * @return the capacity
	 */
	public int getCapacity() {
		return _values.length;
	}

	/**
	 * Gets the difference between the newest and the oldest time slot.
	 *
	 * @return time interval between oldest and current slot
	 */
	public long range() {
		// Before the ring has been filled once, the oldest slot still holds 0, so the result is
		// the newest value itself.
		return _values[_current] - _values[nextIdx(_current)];
	}

	/**
	 * Sums the times of all slots.
	 *
	 * @return the sum of all time slots
	 */
	public long total() {
		long total = 0;
		for (long value : _values) {
			// Summation is unchecked and wraps silently on long overflow.
			total += value;
		}
		return total;
	}

	/**
	 * Gets the index of the previous time slot, wrapping around at the start.
	 *
	 * @param idx the current index
	 * @return the previous index
	 */
	private int nextIdx(int idx) {
		// Despite the name this steps backwards, wrapping from 0 to the last index.
		return (idx > 0) ? idx - 1 : _values.length - 1;
	}
}
