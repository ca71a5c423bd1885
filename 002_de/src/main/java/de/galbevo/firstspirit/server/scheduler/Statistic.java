package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.schedule.ScheduleEntryStatistic;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class is the storage for statistics about the execution of schedule entries.
 */
public class Statistic implements Serializable {
	private static final long serialVersionUID = 5473297786702938039L;
	/**
	 * Concurrent map, so readers and the recording path can work on it from several threads.
	 */
	private final ConcurrentMap<Long, Entry> _entries = new ConcurrentHashMap<Long, Entry>();
	
	/**
	 * Returns the statictic for the given schedule entry.
	 *
	 * @param id the unique id of the scheduled entry
	 *
	 * @return the statistic storage for this entry
	 */
	public Entry getEntry(final long id) {
		return _getEntry(id, true);
	}

	/**
	 * When reading, a missing id yields a fresh, unstored Entry with zero counts, so lookups never
	 * add to the map. When writing, putIfAbsent makes concurrent callers share one stored Entry.
	 */
	private Entry _getEntry(final long id, final boolean read) {
		if (read) {
			Entry result = _entries.get(id);
			if (result != null) {
				return result;
			} else {
				return new Entry();
			}
		}

		final Entry entry = new Entry();
		final Entry oldEntry = _entries.putIfAbsent(id, entry);

		return oldEntry != null ? oldEntry : entry;
	}

	/**
	 * Resets the execution count and the average duration of this schedule.
	 *
	 * @param id the id of the schedule
	 */
	void resetEntry(final long id) {
		// Dropping the entry resets everything, because later reads return an empty Entry.
		_entries.remove(id);
	}

	/**
	 * Sets the execution-time of the last execution of the given entry.
	 *
	 * @param id the id of the schedule entry
	 * @param startTime the start time of the execution
	 * @param duration the time needed to finished the scheduled task
	 */
	void setLastExecutionTime(final long id, final long startTime, final long duration) {
		// Updates the shared Entry's fields without synchronization, so concurrent updates to the
		// same id may lose counts.
		_getEntry(id, false).setLastExecutionTime(startTime, duration);
	}

	/**
	 * Statistic for a specific schedule entry.
	 */
	public static final class Entry implements ScheduleEntryStatistic, Serializable {
		private static final long serialVersionUID = 0;

		private long _sumDurations;
		private long _lastDuration;
		private long _lastExecution;
		private int _count;

		/**
		 * For example, runs of 100 and 300 ms give sum 400, count 2 and an average of 200.
		 */
		private void setLastExecutionTime(final long startTime, final long duration) {
			_lastExecution = startTime;
			_sumDurations += duration;
			_lastDuration = duration;
			++_count;
		}

		@Override
		public Date getLastExecutionTime() {
			// 0 means never executed, so null is returned instead of the epoch.
			if (_lastExecution == 0) {
				return null;
			} else {
				return new Date(_lastExecution);
			}
		}

		@Override
		public Date getLastExecutionEndTime() {
			if (_lastExecution == 0) {
				return null;
			} else {
				// End time is start plus the last duration, in the same time unit as the values
				// passed in.
				return new Date(_lastExecution + _lastDuration);
			}
		}
		
		@Override
		public long getLastDuration() {
			return _lastDuration;
		}

		@Override
		public long getExecutionCount() {
			return _count;
		}

		@Override
		public long getAverageDuration() {
			// Guards against division by zero before the first run. Integer division truncates,
			// for example 401 / 2 = 200.
			if (_count == 0) {
				return 0;
			}
			
			return _sumDurations / _count;
		}
		
		@Override
		public String toString() {
			return super.toString() + "{#=" + _count + ",avg="  + getAverageDuration() + '}';
		}
	}
}
