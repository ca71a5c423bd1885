package de.galbevo.firstspirit.access.schedule;

import de.galbevo.common.util.AbstractComparator;
import de.galbevo.common.util.StringComparator;
import de.galbevo.firstspirit.store.access.ProjectComparator;

/**
 * comparator helper for schedule entry control objects
 *
 *
 */
public class ScheduleEntryControlComparator extends AbstractComparator<ScheduleEntryControl> {


	/**
	 * string comparison helper
	 */
	private final static StringComparator STRING_COMPARATOR = new StringComparator();

	/**
	 * helper for compare components
	 */
	private final static ProjectComparator PROJECT_NAME_COMPARATOR = new ProjectComparator(ProjectComparator.Order.NAME);

	/**
	 * sorting mode for names
	 */
	public static final int NAME = 1;

	/**
	 * sorting mode for project names
	 */
	public static final int PROJECT_NAME = 2;

	/**
	 * sorting mode for start time (latest first)
	 */
	public static final int START = 3;

	/**
	 * sorting mode of this comparator
	 */
	private final int mode;


	public ScheduleEntryControlComparator(int _mode) {
		mode = _mode;
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see de.galbevo.common.util.AbstractComparator#doCompare(java.lang.Object,
	 * java.lang.Object)
	 */
	@Override
	protected int doCompare(ScheduleEntryControl _sel1, ScheduleEntryControl _sel2) {
		long diff = 0;
		switch (mode) {
		case START:
			// Operands are swapped so that later start times sort first; for 5000 and 3000 ms the
			// diff is -2000, giving -1.
			diff = _sel2.getStartTime().getTime() - _sel1.getStartTime().getTime();
			break;

		case NAME:
			return STRING_COMPARATOR.compare(_sel1.getScheduleEntry().getName(), _sel2.getScheduleEntry().getName());

		case PROJECT_NAME:
			return PROJECT_NAME_COMPARATOR.compare(_sel1.getScheduleEntry().getProject(), _sel2.getScheduleEntry().getProject());
		}

		// Unknown modes leave diff at 0 and compare as equal.
		if (diff == 0)
			return 0;

		// The long difference is reduced to its sign rather than cast, since a cast to int could
		// flip the sign.
		return diff > 0 ? 1 : -1;
	}

}
