package de.galbevo.firstspirit.access.schedule;

import de.galbevo.common.util.AbstractComparator;
import de.galbevo.common.util.StringComparator;
import de.galbevo.firstspirit.store.access.ProjectComparator;

/**
 * comparator for schedule entries
 *
 *
 */
public class ScheduleEntryComparator extends AbstractComparator<ScheduleEntry> {
	/**
	 * string comparison helper
	 */
	private final static StringComparator STRING_COMPARATOR = new StringComparator();

	/**
	 * helper for compare components
	 */
	private final static ProjectComparator PROJECT_NAME_COMPARATOR = new ProjectComparator(ProjectComparator.Order.NAME);
	private final static ScheduleEntryStatisticComparator LAST_EXECUTION_TIME_COMPARATOR = new ScheduleEntryStatisticComparator(ScheduleEntryStatisticComparator.LAST_EXECUTION_TIME);
	private final static ScheduleEntryStatisticComparator LAST_DURATION_COMPARATOR = new ScheduleEntryStatisticComparator(ScheduleEntryStatisticComparator.LAST_DURATION);
	private final static ExecutionScheduleComparator NEXT_EXECUTE_TIME_COMPARATOR = new ExecutionScheduleComparator(ExecutionScheduleComparator.NEXT_EXECUTION);
	private final static ExecutionScheduleComparator SCHEDULE_TYPE_COMPARATOR = new ExecutionScheduleComparator(ExecutionScheduleComparator.TYPE);


	/**
	 * sorting mode for next execution date
	 */
	public static final int NEXT_EXECUTION_TIME = 1;

	/**
	 * sorting mode for last execution date
	 */
	public static final int LAST_EXECUTION_TIME = 2;

	/**
	 * sorting mode for ids
	 */
	public static final int ID = 3;

	/**
	 * sorting mode for names
	 */
	public static final int NAME = 4;

	/**
	 * sorting mode for project names
	 */
	public static final int PROJECT_NAME = 5;

	/**
	 * sorting mode for schedule type
	 */
	public static final int TYPE = 6;

	/**
	 * sorting mode for schedule entry state
	 */
	public static final int STATUS = 7;

	/**
	 * sorting mode for last duration of entries
	 */
	public static final int LAST_DURATION = 8;

	/**
	 * sorting mode for report start time
	 */
	public static final int START = 9;


	/**
	 * sorting mode for report end time
	 */
	public static final int END = 10;


	/**
	 * sorting mode for report duration
	 */
	public static final int DURATION = 11;

	/**
	 * sorting mode of this comparator
	 */
	private final int mode;

	/**
	 * constructor
	 *
	 * @param _mode sorting mode for schedule entry reports
	 */
	public ScheduleEntryComparator(int _mode) {
		mode = _mode;
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see de.galbevo.common.util.AbstractComparator#doCompare(java.lang.Object,
	 * java.lang.Object)
	 */
	@Override
	protected int doCompare(ScheduleEntry _sel1, ScheduleEntry _sel2) {
		switch (mode) {

		case NEXT_EXECUTION_TIME:
			return NEXT_EXECUTE_TIME_COMPARATOR.compare(_sel1.getExecutionSchedule(), _sel2.getExecutionSchedule());

		case LAST_EXECUTION_TIME:
			return LAST_EXECUTION_TIME_COMPARATOR.compare(_sel1.getStatistic(), _sel2.getStatistic());

		case TYPE:
			return SCHEDULE_TYPE_COMPARATOR.compare(_sel1.getExecutionSchedule(), _sel2.getExecutionSchedule());
		case ID:
			// Differences in ids are reduced to their sign, so callers only ever see -1, 0 or 1.
			long diff = _sel1.getId() - _sel2.getId();
			return diff == 0 ? 0 : (diff > 0 ? 1 : -1);
		case NAME:
			return STRING_COMPARATOR.compare(_sel1.getName(), _sel2.getName());
		case PROJECT_NAME:
			return PROJECT_NAME_COMPARATOR.compare(_sel1.getProject(), _sel2.getProject());

		case STATUS:
			// Priorities are 1, 10 and 20, so running entries sort first, then active, then
			// inactive; the difference cannot overflow.
			return getStatusPriority(_sel1) - getStatusPriority(_sel2);

		case LAST_DURATION:
			return LAST_DURATION_COMPARATOR.compare(_sel1.getStatistic(), _sel2.getStatistic());

		// START, END and DURATION have no case here and, like unknown modes, treat all entries as
		// equal.
		default:
			return 0;
		}
	}

	/**
	 * Sorting priority of schedule entry
	 *
	 * @param _entry entry to evaluate
	 * @return 1, if the entry is currently running
	 */
	private int getStatusPriority(ScheduleEntry _entry) {

		// A null list of running entries counts as not running.
		if (_entry.getRunningEntries() != null && _entry.getRunningEntries().size() > 0)
			return 1;

		if (_entry.isActive()) {
			return 10;
		} else {
			return 20;
		}
	}

}
