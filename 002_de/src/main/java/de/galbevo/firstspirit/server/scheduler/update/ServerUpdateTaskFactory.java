/*
 * Tells the scheduler how to handle server-update tasks: which API and DTO types belong to it, its
 * localized name and description, that it may run only outside a project, and how to create DTOs,
 * task objects, the executor and the editor factory. The executor and the dialog factory are
 * loaded by class name through ScheduleUtil.classForName and created by reflection, so this class
 * holds no compile-time reference to them. isFactoryFor lets the scheduler pick this factory for a
 * given task or DTO.
 */
package de.galbevo.firstspirit.server.scheduler.update;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.ServerUpdateTask;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.admin.ServerUpdateTaskImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.ServerUpdateTaskDTO;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.Icon;

public class ServerUpdateTaskFactory implements ScheduleTaskFactory<ServerUpdateTaskDTO, ServerUpdateTask> {

  /**
   * Default name given to every DTO created by createDto().
   */
  private static final String SCHEDULE_TASK_NAME = "Server update";
  /**
   * Must stay equal to the fully qualified name of ServerUpdateTaskExecutor; after a rename or
   * move createTaskExecutor fails only at runtime.
   */
  private static final String EXECUTOR_CLASS_NAME = "de.galbevo.firstspirit.server.scheduler.update.ServerUpdateTaskExecutor";

  public Class<ServerUpdateTask> getApiType() {
    return ServerUpdateTask.class;
  }

  public Class<ServerUpdateTaskDTO> getDtoType() {
    return ServerUpdateTaskDTO.class;
  }

  public String getDisplayName() {
    // Text comes from the ResourceBundle registered with LookUp; getNotNull is relied on to supply
    // one.
    return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.ServerUpdateTaskDialog_Title");
  }

  public String getDescription() {
    return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.ServerUpdateTaskDialog_Description");
  }

  /**
   * Together with the next two methods this limits the task to server-level schedules: allowed
   * without a project, refused with one.
   */
  public boolean mayExecuteWithoutProject() {
    return true;
  }

  public boolean mayExecuteWithProject() {
    return false;
  }

  public boolean mayExecuteInContext(final ScheduleTaskDefinitionContext scheduleTaskDefinitionContext) {
    return !scheduleTaskDefinitionContext.hasProject();
  }

  public ServerUpdateTaskDTO createDto() {
    return new ServerUpdateTaskDTO(SCHEDULE_TASK_NAME);
  }

  /**
   * Requires the entry to be a ScheduleEntryImpl; any other ScheduleEntry implementation fails
   * with ClassCastException.
   */
  public ServerUpdateTask createTask(final ScheduleEntry scheduleEntry, final ServerUpdateTaskDTO serverUpdateTaskDTO) {
    return new ServerUpdateTaskImpl((ScheduleEntryImpl) scheduleEntry, serverUpdateTaskDTO);
  }

  public boolean isFactoryFor(final ScheduleTask task) {
    return task instanceof ServerUpdateTask;
  }

  public boolean isFactoryFor(final ScheduleTaskDTO dto) {
    return dto instanceof ServerUpdateTaskDTO;
  }

  /**
   * Creates a fresh executor for each call through its no-argument constructor; any reflection
   * failure is wrapped in IllegalStateException.
   */
  public TaskExecutor createTaskExecutor() {
    try {
      return (TaskExecutor) ScheduleUtil.classForName(EXECUTOR_CLASS_NAME).newInstance();
    } catch (Exception e) {
      throw new IllegalStateException("cannot create executor " + EXECUTOR_CLASS_NAME, e);
    }
  }

  /**
   * Only ScheduleTaskDialogFactory is supported; for any other type, or when loading or
   * construction fails, null is returned, so callers must handle null.
   */
  @SuppressWarnings({"unchecked", "unused"})
  @Override
  public <E> E createEditorFactory(final Class<E> type, final ServerUpdateTask runningServerUpdate) {
    if (type == ScheduleTaskDialogFactory.class) {
      try {
        // Use reflection, so they are loaded during runtime
        final Class<?> concreteType = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.ServerUpdateDialog$ServerUpdateDialogFactory");
        final Object value = concreteType.getConstructor(ServerUpdateTask.class).newInstance(runningServerUpdate);
        return type.cast(value);
      } catch (InvocationTargetException ex) {
        // Logs the exception thrown by the constructor itself rather than the reflection wrapper.
        Logging.logError("ServerUpdateTaskFactory.createEditorFactory() - " + ex.getTargetException(), ex, ServerUpdateTaskFactory.class);
      } catch (ClassNotFoundException ex) {
        Logging.logError("ServerUpdateTaskFactory.createEditorFactory() - Class not found (ServerUpdateTaskFactory) - " + ex, ex, ServerUpdateTaskFactory.class);
      } catch (Exception ex) {
        Logging.logError("ServerUpdateTaskFactory.createEditorFactory() - " + ex, ex, ServerUpdateTaskFactory.class);
      }
      return null;
    }
    else {
      return null;
    }
  }

  @Override
  public Icon getIcon() {
    return UiBridge.getIcon("task/refresh");
  }

  @Override
  public boolean isLicensed(final SpecialistsBroker broker) {
    // The task needs no license check; it is offered whatever the broker holds.
    return true;
  }

}
