/*
 * Base for execution schedules that wraps a schedule DTO together with its owning
 * ScheduleEntryImpl. Subclasses read and write the DTO and route permission checks and change
 * notices through the entry.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.ExecutionSchedule;
import de.galbevo.firstspirit.server.scheduler.ExecutionScheduleDTO;

import java.util.Date;

public abstract class ExecutionScheduleImpl<T extends ExecutionScheduleDTO> implements ExecutionSchedule {

	private final T _dto;
	private final ScheduleEntryImpl _entry;

	ExecutionScheduleImpl(final T dto, final ScheduleEntryImpl entry) {
		_dto = dto;
		_entry = entry;
	}

	final void checkChangePermission() {
		_entry.checkChangePermission();
	}

	final void setChanged() {
		_entry.setChanged();
	}	

	final T getDto() {
		return _dto;
	}

	@Override
	public Date getNextExecutionTime() {
		return _dto.getNextExecutionTime();
	}

}
