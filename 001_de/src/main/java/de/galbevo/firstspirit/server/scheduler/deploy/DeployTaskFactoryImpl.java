/*
 * Ties the deploy schedule task together: it reports DeployTask and DeployTaskDTO as its API and
 * DTO types, builds new DTOs and DeployTaskImpl tasks, and recognizes tasks and DTOs by
 * instanceof. The executor and the editor dialog factory are classes loaded by name through
 * ScheduleUtil; a failure to create the executor throws IllegalStateException, while a failed
 * editor is only logged and yields null. Deployments are allowed only with a project, and
 * isLicensed returns true for every broker.
 */
package de.galbevo.firstspirit.server.scheduler.deploy;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.DeployTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.DeployTaskImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.DeployTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.Icon;

public class DeployTaskFactoryImpl implements ScheduleTaskFactory<DeployTaskDTO, DeployTask>
{
	/**
	 * Task name given to each DTO this factory creates.
	 */
	private static final String SCHEDULE_TASK_NAME = "deploy";

	/**
	 * Loaded by name in createTaskExecutor; the class needs an accessible no-argument constructor
	 * and must implement TaskExecutor.
	 */
	private static final String EXECUTOR_CLASS_NAME =
			"de.galbevo.firstspirit.server.scheduler.DeployTaskExecutor";

	@Override
	public Class<DeployTask> getApiType()
	{
		return DeployTask.class;
	}

	public Class<DeployTaskDTO> getDtoType()
	{
		return DeployTaskDTO.class;
	}

	@Override
	public String getDisplayName()
	{
		final ResourceBundle res = LookUp.getNotNull(ResourceBundle.class);
		return res.getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteDeployment");

	}

	@Override
	public String getDescription()
	{
		final ResourceBundle res = LookUp.getNotNull(ResourceBundle.class);
		return res.getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteDeployment_Description");

	}

	public boolean mayExecuteWithoutProject()
	{
		return false;
	}

	public boolean mayExecuteWithProject()
	{
		return true;
	}

	@Override
	public boolean mayExecuteInContext(final ScheduleTaskDefinitionContext context)
	{
		// Agrees with mayExecuteWithoutProject and mayExecuteWithProject: a definition context
		// qualifies only when it has a project.
		return context.hasProject();
	}

	@Override
	public DeployTaskDTO createDto()
	{
		return new DeployTaskDTO(SCHEDULE_TASK_NAME);
	}

	@Override
	public DeployTask createTask(final ScheduleEntry scheduleEntry, final DeployTaskDTO deployTaskDTO)
	{
		// The entry must be a ScheduleEntryImpl, since it is cast without a check.
		return new DeployTaskImpl((ScheduleEntryImpl) scheduleEntry, deployTaskDTO);
	}

	@Override
	public boolean isFactoryFor(final ScheduleTask task)
	{
		return task instanceof DeployTask;
	}

	public boolean isFactoryFor(final ScheduleTaskDTO dto)
	{
		return dto instanceof DeployTaskDTO;
	}

	public TaskExecutor createTaskExecutor()
	{
		try
		{
			// Each call loads and instantiates a fresh executor; Class.newInstance also passes on
			// checked exceptions from the constructor, and these, a missing class or a failed cast
			// all end up wrapped in IllegalStateException.
			final Class<?> clazz = ScheduleUtil.classForName(EXECUTOR_CLASS_NAME);
			return (TaskExecutor) clazz.newInstance();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("cannot create executor " + EXECUTOR_CLASS_NAME, e);
		}
	}

	@Override
	public <E> E createEditorFactory(final Class<E> dialogFactoryType, final DeployTask deployTask)
	{
		// Only ScheduleTaskDialogFactory is supported; any other requested type returns null
		// without logging.
		if (dialogFactoryType == ScheduleTaskDialogFactory.class)
		{
			try
			{
				// The nested dialog factory class needs a public constructor taking a DeployTask,
				// which receives the task passed in here.
				final Class<?> clazz = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.DeployTaskDialog$DeployTaskDialogFactory");
				final Constructor<?> ctor = clazz.getConstructor(DeployTask.class);
				final Object obj = ctor.newInstance(deployTask);
				return dialogFactoryType.cast(obj);
			}
			catch (final InvocationTargetException e)
			{
				// Caught first so the log names what the constructor threw; every failure in this
				// block is logged and falls through to return null, so callers must expect null.
				Logging.logError("DeployTaskFactoryImpl.createEditorFactory() - " + e.getTargetException(), e, DeployTaskFactoryImpl.class);
			}
			catch (final ClassNotFoundException e)
			{
				Logging.logError("DeployTaskFactoryImpl.createEditorFactory() - Class not found (DeployTaskDialogFactory) - " + e, e, DeployTaskFactoryImpl.class);
			}
			catch (final Exception e)
			{
				Logging.logError("DeployTaskFactoryImpl.createEditorFactory() - " + e, e, DeployTaskFactoryImpl.class);
			}
		}
		return null;
	}

	@Override
	public Icon getIcon()
	{
		return UiBridge.getIcon("task/deploy");
	}

	@Override
	public boolean isLicensed(final SpecialistsBroker broker) {
		// The broker is not consulted.
		return true;
	}
}
