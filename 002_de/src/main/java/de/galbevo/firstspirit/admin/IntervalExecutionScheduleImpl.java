/*
 * Keeps an interval schedule's next execution time and interval in its DTO; each setter checks
 * change permission first and marks the schedule changed only when the new value differs from the
 * stored one.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.ExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.IntervalExecutionSchedule;
import de.galbevo.firstspirit.server.scheduler.IntervalExecutionScheduleDTO;

import java.util.Date;

/**
 * Implementation of the IntervalExecutionSchedule interface.
 *
 */
public class IntervalExecutionScheduleImpl extends ExecutionScheduleImpl<IntervalExecutionScheduleDTO>
		implements IntervalExecutionSchedule {

	/**
	 * Creates a new instance of the interval execution schedule.
	 *
	 * @param dto The data transfer object.
	 * @param entry The schedule entry.
	 */
	IntervalExecutionScheduleImpl(final IntervalExecutionScheduleDTO dto, final ScheduleEntryImpl entry) {
		super(dto, entry);
	}

	@Override
	public void setNextExecutionTime(final Date value) {
		checkChangePermission();
		final Date oldValue = getDto().getNextExecutionTime();
		// Null-safe comparison: null to null is no change, null against a date counts as a change,
		// and otherwise Date.equals decides.
		if(oldValue != null ? !oldValue.equals(value) : value != null) {
			getDto().setNextExecutionTime(value);
			setChanged();
		}
	}

	@Override
	public long getInterval() {
		return getDto().getInterval();
	}

	@Override
	public void setInterval(final long value) {
		checkChangePermission();
		if(value != getInterval()) {
			getDto().setInterval(value);
			setChanged();
		}
	}

	@Override
	public int getType() {
		// Fixed type constant, independent of the DTO contents.
		return ExecutionSchedule.INTERVAL;
	}

}
