/*
 * Describes the project backup task to the scheduler. It provides the API and DTO classes,
 * localized name and description, an icon, and a fresh DTO. It also creates a task object tied to
 * a schedule entry, a ProjectBackupTaskExecutor, and, through reflection, the dialog factory used
 * to edit the task. The isFactoryFor overloads match tasks and DTOs by runtime type. The task may
 * only run where a project exists, it always reports as licensed, and the class holds no state
 * beyond a constant name.
 */
package de.galbevo.firstspirit.server.scheduler.project;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.ProjectBackupTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.ProjectBackupTaskImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.ProjectBackupTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ProjectBackupTaskExecutor;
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

public class ProjectBackupTaskFactoryImpl implements ScheduleTaskFactory<ProjectBackupTaskDTO, ProjectBackupTask> {
  /**
   * Passed to the ProjectBackupTaskDTO constructor on every createDto call.
   */
  private final static String SCHEDULE_TASK_NAME = "project backup";

  // BEGIN: ScheduleTaskFactory<ProjectBackupTaskDTO, ProjectBackupTask>

  @Override
  public Class<ProjectBackupTask> getApiType() {
    return ProjectBackupTask.class;
  }

  @Override
  public Class<ProjectBackupTaskDTO> getDtoType() {
    return ProjectBackupTaskDTO.class;
  }

  @Override
  public String getDisplayName() {
    // ResourceBundle.getString throws MissingResourceException when this key is missing from the
    // bundle found through LookUp.
    return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteProjectBackup");
  }

  @Override
  public String getDescription() {
    return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteProjectBackup_Description");
  }

  /**
   * The backup is tied to a project, so it is refused without one and allowed with one.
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
    // Accepts only contexts whose hasProject flag is set, in line with the two flags above.
    return scheduleTaskDefinitionContext.hasProject();
  }

  @Override
  public ProjectBackupTaskDTO createDto() {
    return new ProjectBackupTaskDTO(SCHEDULE_TASK_NAME);
  }

  @Override
  public ProjectBackupTask createTask(ScheduleEntry entry, ProjectBackupTaskDTO taskDTO) {
    // The entry is cast to ScheduleEntryImpl; another ScheduleEntry implementation makes this
    // throw ClassCastException, which is not caught here.
    return new ProjectBackupTaskImpl((ScheduleEntryImpl)entry, taskDTO);
  }

  @Override
  public boolean isFactoryFor(ScheduleTask task) {
    // instanceof is false for null, so a null task never matches.
    return (task instanceof ProjectBackupTask);
  }

  @Override
  public boolean isFactoryFor(ScheduleTaskDTO dto) {
    return (dto instanceof ProjectBackupTaskDTO);
  }

  @Override
  public TaskExecutor createTaskExecutor() {
    // A new executor is built on every call.
    return new ProjectBackupTaskExecutor();
  }

  @Override
  public <E> E createEditorFactory(Class<E> type, ProjectBackupTask backupTask) {
    // Any type besides ScheduleTaskDialogFactory returns null straight away, with nothing logged.
    if (type == ScheduleTaskDialogFactory.class) {
      final Class<?> factoryClass;
      try
      {
        // Resolved by name at runtime, so no compile-time reference to the dialog class exists
        // here; it needs a public constructor taking a ProjectBackupTask.
        factoryClass = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.ProjectBackupTaskDialog$ProjectBackupTaskDialogFactory");
        final Constructor<?> constructor = factoryClass.getConstructor(ProjectBackupTask.class);
        final Object factory = constructor.newInstance(backupTask);
        // If the instance is not a ScheduleTaskDialogFactory, cast throws ClassCastException and
        // the generic handler logs it.
        return type.cast(factory);
      } catch (InvocationTargetException ite) {
        // The exception came from inside the dialog factory's constructor; its cause is appended
        // to the message.
        Logging.logError("ProjectBackupTaskFactoryImpl.createEditorFactory() - " + ite.getTargetException(), ite, ProjectBackupTaskFactoryImpl.class);
      } catch (ClassNotFoundException cnfe) {
        Logging.logError("ProjectBackupTaskFactoryImpl.createEditorFactory() - Class not found (ProjectBackupTaskDialogFactory) - " + cnfe, cnfe, ProjectBackupTaskFactoryImpl.class);
      } catch (Exception e) {
        Logging.logError("ProjectBackupTaskFactoryImpl.createEditorFactory() - " + e, e, ProjectBackupTaskFactoryImpl.class);
      }
    }
    // Callers receive null both for unsupported types and after any logged failure.
    return null;
  }

  @Override
  public Icon getIcon() {
    return UiBridge.getIcon("task/backupProject");
  }


  /**
   * No license check is made; the broker is not used.
   */
  @Override
  public boolean isLicensed(SpecialistsBroker broker) {
    return true;
  }

  // END: ScheduleTaskFactory<ProjectBackupTaskDTO, ProjectBackupTask>

}
