/*
 * A daily schedule that stores a base time and a seven-flag weekday mask. getNextExecutionTime
 * moves a past time forward one day at a time until it is not before now and falls on an enabled
 * weekday, then writes the result back. getWeekDays exposes the mask as a lazily built set whose
 * mutators write through to the array. The set is transient and is rebuilt from the array after
 * deserialization or clone.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.util.WeekDay;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class DailyExecutionScheduleDTO extends ExecutionScheduleDTO {

	private static final long serialVersionUID = 0L;

	private Date _time;
	/**
	 * Index i is read as WeekDay ordinal i in getWeekDays and as Calendar.DAY_OF_WEEK minus one in
	 * getNextExecutionTime, where Calendar.SUNDAY (1) maps to index 0.
	 */
	private boolean[] _days = new boolean[7];
	private transient Set<WeekDay> _weekDays;

	public void setNextExecutionTime(Date value) {
		_time = value;
		// Calling the getter right away moves a past value forward before it is stored for later
		// use.
		getNextExecutionTime();
	}

	@Override
	public Date getNextExecutionTime() {
		if (_time != null && !noDays()) {
			long now = System.currentTimeMillis();
			long time = _time.getTime();
			// A time still in the future is returned as is, without checking its weekday against
			// the mask.
			if (time >= now) {
				// fast path
				return _time;
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(_time);
			// Example: the stored time is Monday 08:00, now is Wednesday 10:00 and only Friday is
			// enabled. Tuesday and Wednesday 08:00 are before now, Thursday is disabled, so Friday
			// 08:00 is the result. noDays() guaranteeing one enabled day makes the loop end within
			// about a week.
			while (true) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
				if (cal.getTime().getTime() >= now) {
					if (_days[cal.get(Calendar.DAY_OF_WEEK) - 1]) {
						break;
					}
				}
			}
			_time = cal.getTime();
			return _time;
		} else {
			return null;
		}
	}

	/**
	 * Returns true when all seven flags are false; in that case getNextExecutionTime returns null.
	 */
	private boolean noDays() {
		boolean any = false;
		for (boolean b : _days) {
			if (b) {
				any = true;
				break;
			}
		}
		return !any;
	}

	public void setWeekDays(Set<WeekDay> values) {
		if (values == null) {
			// Null is rejected before clear() so a bad call leaves the current mask untouched.
			throw new NullPointerException();
		}
		getWeekDays().clear();
		getWeekDays().addAll(values);
	}

	public Set<WeekDay> getWeekDays() {
		if (_weekDays == null) {
			// Filled from the array on first access; after that the WeekDaySet keeps _days in step
			// on add, remove and clear.
			HashSet<WeekDay> days = new WeekDaySet(7);
			for (WeekDay day : WeekDay.values()) {
				if (_days[day.ordinal()]) {
					days.add(day);
				}
			}
			_weekDays = days;
		}
		return _weekDays;
	}

	@Override
	public DailyExecutionScheduleDTO clone() {
		DailyExecutionScheduleDTO result = (DailyExecutionScheduleDTO) super.clone();
		// The mask is copied so clone and original do not share flags. _weekDays is reset because
		// the inner set writes to its own enclosing instance's array.
		result._days = _days.clone();
		result._weekDays = null;
		return result;
	}

	private class WeekDaySet extends HashSet<WeekDay> {

		private WeekDaySet(int initialCapacity) {
			super(initialCapacity);
		}

		@Override
		public boolean add(WeekDay o) {
			// Without this check HashSet would store null and then o.ordinal() would throw,
			// leaving null in the set.
			if (o == null) {
				throw new NullPointerException();
			}
			boolean result = super.add(o);
			_days[o.ordinal()] = true;
			return result;
		}

		@Override
		public boolean remove(Object o) {
			if (super.remove(o)) {
				// The cast holds because super.remove returned true, so o was a WeekDay in this
				// set.
				_days[((WeekDay) o).ordinal()] = false;
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void clear() {
			super.clear();
			for (int i = 0; i < _days.length; i++) {
				_days[i] = false;
			}
		}

		@Override
		public Iterator<WeekDay> iterator() {
			// Walks the _days array in ordinal order rather than the HashSet entries; remove
			// clears the flag of the day last returned by next.
			return new Iterator<WeekDay>() {
				int _index = -1;
				int _last = -1;

				{
					// Moves _index to the first enabled day before any call, so with only index 2
					// set, hasNext is true and next returns ordinal 2.
					advanceIndex();
				}

				@Override
				public boolean hasNext() {
					return _index < _days.length;
				}

				@Override
				public WeekDay next() {
					if (_index >= _days.length) {
						throw new NoSuchElementException();
					}
					_last = _index;
					advanceIndex();
					return WeekDay.values()[_last];
				}

				private void advanceIndex() {
					do {
						_index++;
					} while (_index < _days.length && !_days[_index]);
				}

				@Override
				public void remove() {
					if (_last == -1) {
						throw new IllegalStateException();
					}
					_days[_last] = false;
					_last = -1;
				}
			};
		}
	}
}
