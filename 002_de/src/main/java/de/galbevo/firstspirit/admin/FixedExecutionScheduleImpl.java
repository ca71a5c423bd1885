/*
 * Wraps a FixedExecutionScheduleDTO as a fixed schedule with a next run time and a manual flag.
 * Both change only after the entry's permission check, and the entry is marked changed only when
 * the value differs.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.ExecutionSchedule;
import de.galbevo.firstspirit.access.schedule.FixedExecutionSchedule;
import de.galbevo.firstspirit.server.scheduler.FixedExecutionScheduleDTO;

import java.util.Date;

public class FixedExecutionScheduleImpl extends ExecutionScheduleImpl<FixedExecutionScheduleDTO> implements FixedExecutionSchedule {

	FixedExecutionScheduleImpl(final FixedExecutionScheduleDTO dto, final ScheduleEntryImpl entry) {
		super(dto, entry);
	}

	@Override
	public void setNextExecutionTime(final Date value) {
		checkChangePermission();
		final Date oldValue = getDto().getNextExecutionTime();
		// Null-safe test: null over null, or an equal date, makes no change, so the entry stays
		// unmarked.
		if (oldValue != null ? !oldValue.equals(value) : value != null) {
			getDto().setNextExecutionTime(value);
			setChanged();
		}
	}

	@Override
	public boolean isManual() {
		return getDto().isManual();
	}
	
	@Override
	public void setManual(final boolean value) {
		checkChangePermission();
		if (value != getDto().isManual()) {
			getDto().setManual(value);
			setChanged();
		}
	}

	@Override
	public int getType() {
		return ExecutionSchedule.FIXED;
	}
	
}
