/*
 * Connects the RebuildIndexTask API type to RebuildIndexTaskDTO for the scheduler. The factory
 * creates a DTO with a default name, wraps a DTO and schedule entry into a RebuildIndexTaskImpl,
 * and creates the executor reflectively from a class name. Display texts come from the resource
 * bundle found through LookUp. The task may only run with a project, no editor factory is
 * supplied, and it always reports itself as licensed.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.schedule.RebuildIndexTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.RebuildIndexTaskImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;

/**
 * Factory for a {@link RebuildIndexTask}.
 */
public class RebuildIndexTaskFactoryImpl implements de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory<RebuildIndexTaskDTO, RebuildIndexTask>
{
	/**
	 * Must match the string returned by RebuildIndexTaskDTO.getExecutorClassName, because both
	 * name the same executor.
	 */
	private static final String EXECUTOR_CLASS_NAME = "de.galbevo.firstspirit.server.search.RebuildIndexTaskExecutor";

	@Override
	public Class<RebuildIndexTask> getApiType()
	{
		return RebuildIndexTask.class;
	}

	@Override
	public Class<RebuildIndexTaskDTO> getDtoType()
	{
		return RebuildIndexTaskDTO.class;
	}

	@Override
	public String getDisplayName()
	{
		// LookUp.getNotNull supplies the shared resource bundle, and the key selects the localized
		// label shown in the schedule entry dialog.
		return LookUp.getNotNull(java.util.ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.EditScheduleEntryDialog_RebuildIndex");
	}

	@Override
	public String getDescription()
	{
		return LookUp.getNotNull(java.util.ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.EditScheduleEntryDialog_RebuildIndex_Description");
	}

	@Override
	public boolean mayExecuteWithoutProject()
	{
		return false;
	}

	@Override
	public boolean mayExecuteWithProject()
	{
		return true;
	}

	@Override
	public boolean mayExecuteInContext(final ScheduleTaskDefinitionContext context)
	{
		// Offered in a definition context only when that context has a project, consistent with
		// the two flags above.
		return context.hasProject();
	}

	@Override
	public RebuildIndexTaskDTO createDto()
	{
		return new de.galbevo.firstspirit.server.scheduler.RebuildIndexTaskDTO("Rebuild search index");
	}

	@Override
	public RebuildIndexTask createTask(final ScheduleEntry scheduleEntry, final RebuildIndexTaskDTO rebuildIndexTaskDTO)
	{
		// The entry must be a ScheduleEntryImpl, or the cast throws ClassCastException.
		return new RebuildIndexTaskImpl((ScheduleEntryImpl)scheduleEntry, rebuildIndexTaskDTO);
	}

	@Override
	public boolean isFactoryFor(final ScheduleTask task)
	{
		return task instanceof RebuildIndexTask;
	}

	@Override
	public boolean isFactoryFor(final ScheduleTaskDTO dto)
	{
		return dto instanceof RebuildIndexTaskDTO;
	}

	@Override
	public de.galbevo.firstspirit.server.scheduler.TaskExecutor createTaskExecutor()
	{
		try
		{
			// The executor is loaded by name and built with its no-argument constructor; any
			// failure to find, access or instantiate it is rethrown as IllegalStateException
			// naming the class.
			return (de.galbevo.firstspirit.server.scheduler.TaskExecutor)de.galbevo.firstspirit.server.scheduler.ScheduleUtil.classForName(EXECUTOR_CLASS_NAME)
				 .newInstance();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("cannot create executor " + EXECUTOR_CLASS_NAME, e);
		}
	}

	@Override
	public <E> E createEditorFactory(final Class<E> type, final RebuildIndexTask task)
	{
		// Returns null for every requested type, so this task has no editor.
		return null;
	}

	@Override
	public javax.swing.Icon getIcon()
	{
		return de.galbevo.firstspirit.ui.util.UiBridge.getIcon("task/" + "rebuildIndex");
	}

	@Override
	public boolean isLicensed(final de.galbevo.firstspirit.agency.SpecialistsBroker broker)
	{
		return true;
	}
}
