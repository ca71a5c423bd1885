/*
 * Registers the log clean-up task with the scheduler, which, unlike project tasks, may run only
 * outside a project. It offers a localized name, description and icon, creates a DTO with a
 * default name, builds a CleanUpLogsTask from a schedule entry and DTO, and returns an executor
 * for running it. The executor is constructed directly, while the editing dialog factory is still
 * resolved by class name at runtime and yields null when it cannot be built.
 */
package de.galbevo.firstspirit.server.scheduler.log;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.CleanUpLogsTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.CleanUpLogsTaskImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.CleanUpLogsTaskDTO;
import de.galbevo.firstspirit.server.scheduler.CleanUpLogsTaskExecutor;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * Factory for schedule task {@link CleanUpLogsTask}
 */
public class CleanUpLogsTaskFactoryImpl implements ScheduleTaskFactory<CleanUpLogsTaskDTO, CleanUpLogsTask> {

  /**
   * Label for {@link CleanUpLogsTask}
   */
  private static final String SCHEDULE_TASK_NAME = "clean up logs";

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<CleanUpLogsTask> getApiType() {
    return CleanUpLogsTask.class;
  }

  /**
   * {@inheritDoc}
   */
  
  public Class<CleanUpLogsTaskDTO> getDtoType() {
    return CleanUpLogsTaskDTO.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName() {
    // The bundle comes from LookUp on each call; an absent key makes ResourceBundle.getString
    // throw MissingResourceException.
    return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_CleanUpLogs");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription() {
    return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_CleanUpLogs_Description");
  }

  
  /**
   * This flag and the next one are the reverse of the project-bound tasks: allowed without a
   * project, refused with one.
   */
  public boolean mayExecuteWithoutProject() {
    return true;
  }

  
  public boolean mayExecuteWithProject() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean mayExecuteInContext(ScheduleTaskDefinitionContext context) {
    // True only when the context has no project, which keeps it consistent with the two flags
    // above.
    return !context.hasProject();
  }

  /**
   * {@inheritDoc}
   */
  
  @Override
  public CleanUpLogsTaskDTO createDto() {
    // New DTOs start out named "clean up logs".
    return new CleanUpLogsTaskDTO(SCHEDULE_TASK_NAME);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CleanUpLogsTask createTask(ScheduleEntry scheduleEntry, CleanUpLogsTaskDTO cleanUpLogsTaskDTO) {
    // The cast means only ScheduleEntryImpl instances are accepted; any other ScheduleEntry throws
    // ClassCastException.
    return new CleanUpLogsTaskImpl((ScheduleEntryImpl) scheduleEntry, cleanUpLogsTaskDTO);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFactoryFor(ScheduleTask task) {
    // Also matches subtypes of CleanUpLogsTask; a null task yields false.
    return (task instanceof CleanUpLogsTask);
  }

  /**
   * {@inheritDoc}
   */
  
  public boolean isFactoryFor(ScheduleTaskDTO dto) {
    return (dto instanceof CleanUpLogsTaskDTO);
  }

  /**
   * {@inheritDoc}
   */
  
  public TaskExecutor createTaskExecutor() {
    // Direct construction, so unlike the reflective lookup there is no wrapping of class-loading
    // failures here.
    return new CleanUpLogsTaskExecutor();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <E> E createEditorFactory(Class<E> type, CleanUpLogsTask task) {
    // Only an exact match on ScheduleTaskDialogFactory is handled; every other requested type gets
    // null.
    if (type == ScheduleTaskDialogFactory.class) {
      try {
        Class<?> concreteType = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.CleanUpLogsTaskDialog$CleanUpLogsTaskDialogFactory");
        // Calls the public constructor that takes a CleanUpLogsTask, tying the dialog factory to
        // this task.
        Object value = concreteType.getConstructor(CleanUpLogsTask.class).newInstance(task);
        return type.cast(value);
      }
      catch (InvocationTargetException e) {
        // Logs the exception the constructor threw, taken out of its reflective wrapper.
        Logging.logError("CleanUpLogsTaskFactoryImpl.createEditorFactory() - " + e.getTargetException(), e, CleanUpLogsTaskFactoryImpl.class);
      }
      catch (ClassNotFoundException e) {
        Logging.logError("CleanUpLogsTaskFactoryImpl.createEditorFactory() - Class not found (CleanUpLogsTaskDialogFactory) - " + e, e, CleanUpLogsTaskFactoryImpl.class);
      }
      catch (Exception e) {
        Logging.logError("CleanUpLogsTaskFactoryImpl.createEditorFactory() - " + e, e, CleanUpLogsTaskFactoryImpl.class);
      }
    }
    // Callers must treat null as an unsupported type or a failure that has already been logged.
    return null;
  }

  @Override
  public Icon getIcon() {
    return UiBridge.getIcon("task/cleanup");
  }

  @Override
  public boolean isLicensed(SpecialistsBroker broker) {
    // The broker is ignored and the result is always true.
    return true;
  }
}
