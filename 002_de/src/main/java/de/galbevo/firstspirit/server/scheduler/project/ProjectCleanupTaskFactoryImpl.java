/*
 * Describes the project cleanup task to the scheduler. It provides the API and DTO classes,
 * localized texts, an archive icon, and a fresh DTO. It also builds a task object bound to a
 * schedule entry, a ProjectCleanupTaskExecutor, and, by reflection, the dialog factory that edits
 * the task. Tasks and DTOs are matched by runtime type through the two isFactoryFor overloads.
 * Cleanup needs a project, is always licensed, and the class keeps no state beyond a constant
 * name.
 */
package de.galbevo.firstspirit.server.scheduler.project;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.ProjectCleanupTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.ProjectCleanupTaskImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.ProjectCleanupTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ProjectCleanupTaskExecutor;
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

public class ProjectCleanupTaskFactoryImpl implements ScheduleTaskFactory<ProjectCleanupTaskDTO, ProjectCleanupTask> {
  /**
   * Passed to the ProjectCleanupTaskDTO constructor on every createDto call.
   */
  private final static String SCHEDULE_TASK_NAME = "project cleanup";

  // BEGIN: ScheduleTaskFactory<ProjectCleanupTaskDTO, ProjectCleanupTask>

  @Override
  public Class<ProjectCleanupTask> getApiType() {
    return ProjectCleanupTask.class;
  }

  @Override
  public Class<ProjectCleanupTaskDTO> getDtoType() {
    return ProjectCleanupTaskDTO.class;
  }

  @Override
  public String getDisplayName() {
    // The bundle is fetched through LookUp on each call; a missing key makes getString throw
    // MissingResourceException.
    return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteProjectCleanup");
  }

  @Override
  public String getDescription() {
    return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteProjectCleanup_Description");
  }

	/**
	 * Cleanup needs a project: refused without one, allowed with one.
	 */
	@Override
  public boolean mayExecuteWithoutProject() {
		return false;
  }

	@Override
  public boolean mayExecuteWithProject() {
		return true;
  }

  @Override
  public boolean mayExecuteInContext(ScheduleTaskDefinitionContext scheduleTaskDefinitionContext) {
    // Decided only by the context's hasProject flag, so a context with no project rejects cleanup.
    return (scheduleTaskDefinitionContext.hasProject());
  }

	@Override
	public ProjectCleanupTaskDTO createDto() {
		return new ProjectCleanupTaskDTO(SCHEDULE_TASK_NAME);
	}

	@Override
	public ProjectCleanupTask createTask(ScheduleEntry entry, ProjectCleanupTaskDTO deployTaskDTO) {
		// The entry is cast to ScheduleEntryImpl; any other ScheduleEntry implementation raises
		// ClassCastException, which reaches the caller.
		return new ProjectCleanupTaskImpl((ScheduleEntryImpl) entry, deployTaskDTO);
	}

	@Override
	public boolean isFactoryFor(ScheduleTask task) {
		// Gives false for null, as instanceof does.
		return (task instanceof ProjectCleanupTask);
	}

	@Override
	public boolean isFactoryFor(ScheduleTaskDTO dto) {
		return (dto instanceof ProjectCleanupTaskDTO);
	}

	@Override
	public TaskExecutor createTaskExecutor() {
		// Every call yields a new executor instance.
		return new ProjectCleanupTaskExecutor();
	}

	@Override
  public <E> E createEditorFactory(final Class<E> type, ProjectCleanupTask deployTask) {
    // Only ScheduleTaskDialogFactory is served; other types return null with no log entry.
    if (type == ScheduleTaskDialogFactory.class) {
      final Class<?> factoryClass;
      try
      {
        // Looked up by name at runtime, keeping this class free of a compile-time link to the
        // dialog; the class needs a public constructor taking a ProjectCleanupTask.
        factoryClass = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.ProjectCleanupTaskDialog$ProjectCleanupTaskDialogFactory");
        final Constructor<?> constructor = factoryClass.getConstructor(ProjectCleanupTask.class);
        final Object factory = constructor.newInstance(deployTask);
        // A created object of another type makes cast throw ClassCastException, which the final
        // handler logs.
        return type.cast(factory);
      } catch (InvocationTargetException ite) {
        // The dialog factory constructor threw; the wrapped exception is included in the message.
        Logging.logError("ProjectCleanupTaskFactoryImpl.createEditorFactory() - " + ite.getTargetException(), ite, ProjectCleanupTaskFactoryImpl.class);
      } catch (ClassNotFoundException cnfe) {
        Logging.logError("ProjectCleanupTaskFactoryImpl.createEditorFactory() - Class not found (ProjectCleanupTaskDialogFactory) - " + cnfe, cnfe, ProjectCleanupTaskFactoryImpl.class);
      } catch (Exception e) {
        Logging.logError("ProjectCleanupTaskFactoryImpl.createEditorFactory() - " + e, e, ProjectCleanupTaskFactoryImpl.class);
      }
    }
    // Returned for unsupported types and after any logged failure, so callers must check for null.
    return null;
  }

  @Override
	public Icon getIcon() {
		return UiBridge.getIcon("task/archive");
	}

  @Override
  public boolean isLicensed(SpecialistsBroker broker) {
    // No license check is made; the broker is not consulted.
    return true;
  }

  // END: ScheduleTaskFactory<ProjectCleanupTaskDTO, ProjectCleanupTask>

}
