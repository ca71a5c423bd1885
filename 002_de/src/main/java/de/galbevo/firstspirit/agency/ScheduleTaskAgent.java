package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;

import java.util.Set;

/**
 * Agency for the generic schedule task services.
 */
public interface ScheduleTaskAgent {
	/**
	 * The specialist type to use for connection retrieval.
	 */
	public static final SpecialistType<ScheduleTaskAgent> TYPE = new SpecialistType<ScheduleTaskAgent>() {};

	/**
	 * Returns a set of all available schedule task factories.
	 * @return the factories
	 */
	Set<ScheduleTaskFactory<? extends ScheduleTaskFactory.TaskDto, ? extends ScheduleTask>> getTaskFactories();

}
