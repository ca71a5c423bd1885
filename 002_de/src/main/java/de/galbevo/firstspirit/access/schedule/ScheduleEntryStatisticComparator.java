package de.galbevo.firstspirit.access.schedule;

import de.galbevo.common.util.AbstractComparator;

import java.util.Date;

/**
 * comparator helper for schedule entry statistic objects
 *
 *
 */
public class ScheduleEntryStatisticComparator extends AbstractComparator<ScheduleEntryStatistic> {


	/**
	 * sorting mode for last execution time
	 */
	public static final int LAST_EXECUTION_TIME = 1;

	/**
	 * sorting mode for last duration
	 */
	public static final int LAST_DURATION = 2;

	/**
	 * sorting mode for execution count
	 */
	public static final int EXECUTION_COUNT = 3;

	/**
	 * sorting mode for average duration
	 */
	public static final int AVERAGE_DURATION = 4;

	/**
	 * execution mode of the compare task
	 */
	private int _mode;


	/**
	 * constructor
	 *
	 * @param _mode method for comparison
	 */
	public ScheduleEntryStatisticComparator(int _mode) {
		this._mode = _mode;
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see de.galbevo.common.util.AbstractComparator#doCompare(java.lang.Object,
	 * java.lang.Object)
	 */
	@Override
	protected int doCompare(ScheduleEntryStatistic _sttl, ScheduleEntryStatistic _sttr) {
		long diff = 0;
		switch (_mode) {
		case LAST_EXECUTION_TIME:
			Date letLeft = _sttl.getLastExecutionTime();
			Date letRight = _sttr.getLastExecutionTime();

			// Entries that never ran (null time) sort before any entry with a time; two nulls are
			// equal.
			if (letLeft == null) {
				return letRight == null ? 0 : -1;
			} else if (letRight == null) {
				return 1;
			}

			return letLeft.compareTo(letRight);

		case LAST_DURATION:
			diff = _sttl.getLastDuration() - _sttr.getLastDuration();
			break;

		case EXECUTION_COUNT:
			diff = _sttl.getExecutionCount() - _sttr.getExecutionCount();
			break;

		// Every mode other than the first three, including unknown ones, compares by average
		// duration.
		default:
			diff = _sttl.getAverageDuration() - _sttr.getAverageDuration();
			break;

		}

		if (diff == 0)
			return 0;

		// The long difference is reduced to its sign, so callers only ever see -1, 0 or 1.
		return diff > 0 ? 1 : -1;
	}

}
