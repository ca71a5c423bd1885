package de.galbevo.firstspirit.scheduling;

import de.galbevo.firstspirit.access.BaseContext;

/**
 * Provides access to the environment of a running schedule task.
 *
 * @see de.galbevo.firstspirit.scheduling.ScheduleTaskData
 * @see de.galbevo.firstspirit.scheduling.ScheduleTaskExecutor
 * @see de.galbevo.firstspirit.agency.SpecialistsBroker
 */
public interface ScheduleTaskExecutionContext extends BaseContext {
}
