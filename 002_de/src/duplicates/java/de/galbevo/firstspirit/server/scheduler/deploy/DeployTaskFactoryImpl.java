/*
 * Scheduler factory for deployment tasks. It pairs the DeployTaskDTO data type with the DeployTask
 * API type, creates fresh DTOs under the task name "deploy", and turns a DTO into a DeployTaskImpl
 * bound to its schedule entry. The executor and the editor dialog factory are both loaded by class
 * name at runtime. Executor failures are thrown, while editor failures are logged and give null.
 * The task requires a project and always reports itself licensed.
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

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.Icon;

public class DeployTaskFactoryImpl implements ScheduleTaskFactory<DeployTaskDTO, DeployTask> {

	/**
	 * Name given to every DTO built by createDto.
	 */
	private static final String SCHEDULE_TASK_NAME = "deploy";
	private static final String EXECUTOR_CLASS_NAME = "de.galbevo.firstspirit.server.scheduler.DeployTaskExecutor";

	@Override
	public Class<DeployTask> getApiType() {
		return DeployTask.class;
	}

	@Override
	public Class<DeployTaskDTO> getDtoType() {
		return DeployTaskDTO.class;
	}

	@Override
	public String getDisplayName() {
		return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteDeployment");
	}

	@Override
	public String getDescription() {
		return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteDeployment_Description");
	}

	@Override
	public boolean mayExecuteWithoutProject() {
		return false;
	}

	@Override
	public boolean mayExecuteWithProject() {
		return true;
	}

	@Override
	public boolean mayExecuteInContext(ScheduleTaskDefinitionContext context) {
		// Beyond the fixed project flags above, this checks the concrete definition context, so a
		// context without a project rejects the task.
		return context.hasProject();
	}

	@Override
	public DeployTaskDTO createDto() {
		return new DeployTaskDTO(SCHEDULE_TASK_NAME);
	}

	@Override
	public DeployTask createTask(ScheduleEntry scheduleEntry, DeployTaskDTO deployTaskDTO) {
		// The schedule entry must be a ScheduleEntryImpl; any other ScheduleEntry implementation
		// fails with ClassCastException.
		return new DeployTaskImpl((ScheduleEntryImpl) scheduleEntry, deployTaskDTO);
	}

	@Override
	public boolean isFactoryFor(ScheduleTask task) {
		return (task instanceof DeployTask);
	}

	@Override
	public boolean isFactoryFor(ScheduleTaskDTO dto) {
		return (dto instanceof DeployTaskDTO);
	}

	@Override
	public TaskExecutor createTaskExecutor() {
		try {
			// Each call makes a new executor through its no-argument constructor. Any reflective
			// or cast failure becomes an IllegalStateException naming the class.
			return (TaskExecutor) ScheduleUtil.classForName(EXECUTOR_CLASS_NAME).newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("cannot create executor " + EXECUTOR_CLASS_NAME, e);
		}
	}

	@Override
	public <E> E createEditorFactory(Class<E> type, DeployTask task) {
		// Only ScheduleTaskDialogFactory is served; every other requested type yields null.
		if (type == ScheduleTaskDialogFactory.class) {
			try {
				// The '$' name denotes the factory class nested in DeployTaskDialog, which is
				// constructed with the task it edits.
				final Class<?> concreteType = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.DeployTaskDialog$DeployTaskDialogFactory");
				final Object value = concreteType.getConstructor(DeployTask.class).newInstance(task);
				return type.cast(value);
			} catch (InvocationTargetException e) {
				Logging.logError("DeployTaskFactoryImpl.createEditorFactory() - " + e.getTargetException(), e, DeployTaskFactoryImpl.class);
			} catch (ClassNotFoundException e) {
				Logging.logError("DeployTaskFactoryImpl.createEditorFactory() - Class not found (DeployTaskDialogFactory) - " + e, e, DeployTaskFactoryImpl.class);
			} catch (Exception e) {
				Logging.logError("DeployTaskFactoryImpl.createEditorFactory() - " + e, e, DeployTaskFactoryImpl.class);
			}
		}
		return null;
	}

	@Override
	public Icon getIcon() {
		return UiBridge.getIcon("task/deploy");
	}

	@Override
	public boolean isLicensed(SpecialistsBroker broker) {
		return true;
	}
}
