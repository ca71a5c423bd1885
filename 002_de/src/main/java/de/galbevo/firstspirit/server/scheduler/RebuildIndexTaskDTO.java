/*
 * Transfer object for a project-bound rebuild-index task that holds only its name and reports the
 * executor class name that the factory also loads reflectively.
 */
package de.galbevo.firstspirit.server.scheduler;

public class RebuildIndexTaskDTO extends ScheduleTaskDTO
{
	private static final long serialVersionUID = 1l;

	RebuildIndexTaskDTO()
	{
	}

	public RebuildIndexTaskDTO(final String name)
	{
		super(name);
	}

	@Override
	public String getExecutorClassName()
	{
		return "de.galbevo.firstspirit.server.search.RebuildIndexTaskExecutor";
	}

	@Override
	public boolean isProjectTask()
	{
		return true;
	}
}
