/*
 * Registers the log cleanup task type with the scheduler. It is the inverse of the project tasks:
 * it may run only outside a project, and its execution flags and context check all encode that. A
 * DTO under a fixed name plus a schedule entry yields the task. The executor is constructed
 * directly. The editor dialog factory is loaded reflectively from a nested class name and handed
 * the task to edit.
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

public class CleanUpLogsTaskFactoryImpl implements ScheduleTaskFactory<CleanUpLogsTaskDTO, CleanUpLogsTask> {

  /**
   * Fixed name for each new CleanUpLogsTaskDTO; it is not read from the resource bundle.
   */
  private final static String SCHEDULE_TASK_NAME = "clean up logs";

  public Class<CleanUpLogsTask> getApiType() {
    return CleanUpLogsTask.class;
  }

  public Class<CleanUpLogsTaskDTO> getDtoType() {
    return CleanUpLogsTaskDTO.class;
  }

  public String getDisplayName() {
    return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_CleanUpLogs");
  }

  public String getDescription() {
    return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_CleanUpLogs_Description");
  }

  @Override
  public boolean mayExecuteWithoutProject() {
    return true;
  }

  @Override
  public boolean mayExecuteWithProject() {
    return false;
  }

  @Override
  public boolean mayExecuteInContext(ScheduleTaskDefinitionContext context) {
    // Negated project check: a context without a project yields true, one with a project yields
    // false, matching the flags above.
    return !context.hasProject();
  }

  public CleanUpLogsTaskDTO createDto() {
    return new CleanUpLogsTaskDTO(SCHEDULE_TASK_NAME);
  }

  public CleanUpLogsTask createTask(ScheduleEntry scheduleEntry, CleanUpLogsTaskDTO scheduleTaskDTO) {
    // Throws ClassCastException when the entry is not a ScheduleEntryImpl.
    return new CleanUpLogsTaskImpl((ScheduleEntryImpl)scheduleEntry, scheduleTaskDTO);
  }

  public boolean isFactoryFor(ScheduleTask task) {
    return task instanceof CleanUpLogsTask;
  }

  public boolean isFactoryFor(ScheduleTaskDTO task) {
    return task instanceof CleanUpLogsTaskDTO;
  }

  public TaskExecutor createTaskExecutor() {
    // Unlike the reflective lookup for other tasks, the executor class is instantiated directly,
    // so a new instance is returned on every call.
    return new CleanUpLogsTaskExecutor();
  }

  @SuppressWarnings("unchecked")
  public <E> E createEditorFactory(Class<E> aClass, CleanUpLogsTask cleanUpLogsTask) {
    // Any class other than ScheduleTaskDialogFactory skips construction and results in null.
    if (aClass == ScheduleTaskDialogFactory.class) {
      try {
        // the dialog factory is loaded reflectively by its class name
        final Class createdFactory = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.CleanUpLogsTaskDialog$CleanUpLogsTaskDialogFactory");
        // Needs a public constructor with exactly one CleanUpLogsTask parameter; a missing one
        // raises NoSuchMethodException, logged by the generic catch.
        final Object factory = createdFactory.getConstructor(CleanUpLogsTask.class).newInstance(cleanUpLogsTask);
        // If the factory does not implement the requested type, the cast throws and the error is
        // logged instead of propagated.
        return aClass.cast(factory);
      } catch (InvocationTargetException e) {
        // The constructor of the dialog factory threw; the target exception is logged as the
        // underlying cause.
        Logging.logError("CleanUpLogsTaskFactoryImpl.createEditorFactory() - " + e.getTargetException(), e, CleanUpLogsTaskFactoryImpl.class);
      } catch (ClassNotFoundException e) {
        Logging.logError("CleanUpLogsTaskFactoryImpl.createEditorFactory() - Class not found (CleanUpLogsTaskDialogFactory) - " + e, e, CleanUpLogsTaskFactoryImpl.class);
      } catch (Exception e) {
        Logging.logError("CleanUpLogsTaskFactoryImpl.createEditorFactory() - " + e, e, CleanUpLogsTaskFactoryImpl.class);
      }
    }
    //todo: exception?
    return null;
  }

  public Icon getIcon() {
    return UiBridge.getIcon("task/cleanup");
  }

  /**
   * Always reports licensed, without consulting the broker.
   */
  public boolean isLicensed(SpecialistsBroker specialistsBroker) {
    return true;
  }
}
