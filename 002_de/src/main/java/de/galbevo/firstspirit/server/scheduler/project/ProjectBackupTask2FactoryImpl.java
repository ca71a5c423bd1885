/*
 * Describes the enterprise project backup task to the scheduler. It supplies the API and DTO
 * classes, localized texts and an icon. It creates a DTO, a task object bound to a schedule entry,
 * a ProjectBackupTask2Executor, and, by reflection, an editing dialog factory. Unlike the plain
 * project backup, availability depends on a license: isLicensed asks the ExportManager whether
 * enterprise backup is licensed. The task is only allowed where a project is present, and the
 * class itself keeps no state beyond a constant name.
 */
package de.galbevo.firstspirit.server.scheduler.project;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.ProjectBackupTask2;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.ProjectBackupTask2Impl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.ManagerBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.manager.ExportManager;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.ProjectBackupTask2DTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.server.scheduler.backup.ProjectBackupTask2Executor;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.Icon;

public class ProjectBackupTask2FactoryImpl implements ScheduleTaskFactory<ProjectBackupTask2DTO, ProjectBackupTask2> {
  /**
   * Passed to the ProjectBackupTask2DTO constructor on every createDto call.
   */
  private final static String SCHEDULE_TASK_NAME = "Enterprise Project Backup";

  // BEGIN: ScheduleTaskFactory<ProjectBackupTask2DTO, ProjectBackupTask2>

  @Override
  public Class<ProjectBackupTask2> getApiType() {
    return ProjectBackupTask2.class;
  }

  @Override
  public Class<ProjectBackupTask2DTO> getDtoType() {
    return ProjectBackupTask2DTO.class;
  }

  @Override
  public String getDisplayName() {
    // ResourceBundle is found through LookUp on each call; getString throws
    // MissingResourceException if this key is missing.
    return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteEnterpriseBackup");
  }

  @Override
  public String getDescription() {
    return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteEnterpriseBackup_Description");
  }

  /**
   * A project is required: running without one is refused, running with one is allowed.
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
    // The result follows the context's hasProject flag, so a context without a project rejects
    // this task.
    return scheduleTaskDefinitionContext.hasProject();
  }

  @Override
  public ProjectBackupTask2DTO createDto() {
    return new ProjectBackupTask2DTO(SCHEDULE_TASK_NAME);
  }

  @Override
  public ProjectBackupTask2 createTask(ScheduleEntry scheduleEntry, ProjectBackupTask2DTO backupTask2DTO) {
    // Only a ScheduleEntryImpl is accepted; another ScheduleEntry implementation makes the cast
    // throw ClassCastException, which propagates to the caller.
    return new ProjectBackupTask2Impl((ScheduleEntryImpl)scheduleEntry, backupTask2DTO);
  }

  @Override
  public boolean isFactoryFor(ScheduleTask scheduleTask) {
    // A null task gives false here, since instanceof is false for null.
    return (scheduleTask instanceof ProjectBackupTask2);
  }

  @Override
  public boolean isFactoryFor(ScheduleTaskDTO scheduleTaskDTO) {
    return (scheduleTaskDTO instanceof ProjectBackupTask2DTO);
  }

  @Override
  public TaskExecutor createTaskExecutor() {
    // Each call returns a new executor from the backup package.
    return new ProjectBackupTask2Executor();
  }

  @Override
  public <E> E createEditorFactory(Class<E> type, ProjectBackupTask2 backupTask2) {
    // Any requested type other than ScheduleTaskDialogFactory skips the lookup and returns null
    // without a log entry.
    if (type == ScheduleTaskDialogFactory.class) {
      final Class<?> factoryClass;
      try
      {
        // Loaded by name at runtime so this class has no compile-time link to the dialog; the
        // loaded class needs a public constructor taking a ProjectBackupTask2.
        factoryClass = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.ProjectBackupTask2Dialog$ProjectBackupTask2DialogFactory");
        final Constructor<?> constructor = factoryClass.getConstructor(ProjectBackupTask2.class);
        final Object factory = constructor.newInstance(backupTask2);
        // A created object of the wrong type makes cast throw ClassCastException, caught and
        // logged by the last handler.
        return type.cast(factory);
      } catch (InvocationTargetException ite) {
        // The dialog factory constructor itself threw; the wrapped exception is included in the
        // logged text.
        Logging.logError("ProjectBackupTask2FactoryImpl.createEditorFactory() - " + ite.getTargetException(), ite, ProjectBackupTask2FactoryImpl.class);
      } catch (ClassNotFoundException cnfe) {
        Logging.logError("ProjectBackupTask2FactoryImpl.createEditorFactory() - Class not found (ProjectBackupTask2DialogFactory) - " + cnfe, cnfe, ProjectBackupTask2FactoryImpl.class);
      } catch (Exception e) {
        Logging.logError("ProjectBackupTask2FactoryImpl.createEditorFactory() - " + e, e, ProjectBackupTask2FactoryImpl.class);
      }
    }
    // Returned for unsupported types and after every logged failure, so callers must handle null.
    return null;
  }

  @Override
  public Icon getIcon() {
    return UiBridge.getIcon("task/backupProjectData");
  }

  @Override
  public boolean isLicensed(SpecialistsBroker broker) {
    // The license is queried on every call, not cached: the ManagerBroker specialist is obtained
    // from the broker, and its ExportManager reports the enterprise backup license.
    final ExportManager exportManager = broker.requireSpecialist(ManagerBroker.TYPE).getManager(ExportManager.class);
    return exportManager.isEnterpriseBackupLicensed();
  }

  // END: ScheduleTaskFactory<ProjectBackupTask2DTO, ProjectBackupTask2>

}
