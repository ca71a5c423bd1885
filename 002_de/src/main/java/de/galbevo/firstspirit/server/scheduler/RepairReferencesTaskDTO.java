package de.galbevo.firstspirit.server.scheduler;

/**
 * Transfer object for a repair references task. It holds no state beyond the base DTO.
 */
public class RepairReferencesTaskDTO extends ScheduleTaskDTO
{
	private static final long serialVersionUID = 1l;

	/**
	 * Creates a new repair references DTO. Not for external use.
	 */
	RepairReferencesTaskDTO()
	{
	}

	/**
	 * Creates a new repair references DTO with the given name.
	 *
	 * @param name the name of the task
	 */
	public RepairReferencesTaskDTO(final String name)
	{
		super(name);
	}

	@Override
	public String getExecutorClassName()
	{
		// The executor is looked up by this name, so renaming the executor class breaks the task.
		return "de.galbevo.firstspirit.server.scheduler.RepairReferencesTaskExecutor";
	}

	@Override
	public boolean isProjectTask()
	{
		return true;
	}

	@Override
	public RepairReferencesTaskDTO clone()
	{
		// Narrows the return type only. The base clone does the copying.
		return (RepairReferencesTaskDTO)super.clone();
	}
}
