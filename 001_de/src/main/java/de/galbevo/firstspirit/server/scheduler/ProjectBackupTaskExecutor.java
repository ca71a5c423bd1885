package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.admin.ProjectStorage;
import de.galbevo.firstspirit.access.export.ExportParameters;
import de.galbevo.firstspirit.access.export.ExportProgress;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.admin.ProjectBackupTaskImpl;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.ManagerProvider;

/**
 * Executor for {@link de.galbevo.firstspirit.access.schedule.ProjectBackupTask}.
 */
public class ProjectBackupTaskExecutor implements TaskExecutor {

  private static final Class<ProjectBackupTaskExecutor> LOGGER =
      ProjectBackupTaskExecutor.class;

  @Override
  public void run(final ScheduleContext context) throws Exception {
    // get and check task
    final ProjectBackupTaskImpl
        task =
        (ProjectBackupTaskImpl) context.getTask();
    final Project project =
        task.getScheduleEntry().getProject();
    // The entry's project is required; without it there is nothing to export, so the run fails
    // before any export starts.
    if (project == null) {
      throw new IllegalStateException("schedule entry has no project, backup not possible");
    }

    // set up export parameters
    final ExportParameters
        parameters =
        new ExportParameters(project.getId(), project.getName());
    // Marks the export as a backup; the remaining limits and flags are copied unchanged from the
    // task settings.
    parameters.setBackup(true);
    parameters.setMaxRevisionAge(task.getMaxRevisionAge());
    parameters.setMaxRevisionCount(task.getMaxRevisionCount());
    parameters.setExportDeletedElements(task.getExportDeletedElements());
    parameters.setExportTableData(task.getExportTableData());
    parameters.setExportCachedPictures(task.getExportCachedPictures());

    // Every export failure is caught below and only logged, so the scheduler never sees an
    // exception from this method once the project check has passed.
    try {
      final ProjectStorage
          projectStorage =
          context.getConnection().getService(AdminService.class).getProjectStorage();

      Logging.logInfo("starting project export (project id='" + project.getId() + "', name='" + project.getName() + "')", LOGGER);
      // start export
      ServerActionHandle<ExportProgress, Boolean> actionHandle = projectStorage.startExport(parameters);
      // wait until export is ready
      final Boolean success = actionHandle.getResult();
      // an error occurred if the progress carries an exception
      final ExportProgress progress = actionHandle.getProgress(true);
      // getResult alone does not show failure; the progress is fetched afterwards and its
      // exception, when set, is rethrown into the catch block.
      final Exception exception = progress.getException();
      if (exception != null) {
        // throw exception so that it is logged below
        throw exception;
      }
      // A null or false result without a progress exception is logged as a failure but is not
      // thrown.
      if (Boolean.TRUE.equals(success)) {
        Logging.logInfo("finished project export (project id='" + project.getId() + "', name='" + project.getName() + "')", LOGGER);
      } else {
        // this shouldn't happen - either success or error progress is returned
        Logging.logError("project export failed (project id='" + project.getId() + "', name='" + project.getName() + "')", LOGGER);
      }
    } catch (Exception e) {
      // catch and log exception here
      Logging.logError("project export failed (project id='" + project.getId() + "', name='" + project.getName() + "') - " + e, e, LOGGER);
    } finally {
      // Behind a feature flag, the project is closed after the backup only when no session still
      // uses it, so open sessions keep their stores and repository. This runs on success and on
      // failure.
      if (TsFeatures.CORE_12838.isEnabled() && !hasSessions(context, project.getId())) {
        closeProject(context, project.getId());
      }
    }
  }

  @Override
  public void test(final ScheduleContext context) throws Exception {
    Logging.logInfo("test - project export not performed", LOGGER);
  }

  /**
   * Returns if a project has active sessions.
   *
   * @param context   Active Scheduler Context.
   * @param projectId project id
   * @return <code>true</code> if a project has active sessions, <code>false</code> otherwise
   */
  public static boolean hasSessions(final ScheduleContext context, final long projectId) {
    // Asks the server session manager; the connection must be a ManagerProvider.
    return getManager(context, SessionManager.class).hasSessions(projectId);
  }

  /**
   * Only close stores and project.
   *
   * @param context   Active Scheduler Context.
   * @param projectId Id of the project to close.
   */
  public static void closeProject(final ScheduleContext context, final long projectId) {
    // Each close step is guarded on its own, so a failure in one step still lets the later ones
    // run. Failures are logged at debug level only.
    try {
      getManager(context, StoreManager.class).resetProjectStores(projectId);
    } catch (RuntimeException e) {
      Logging.logDebug("Unable to reset project " + projectId + " stores - " + e, e, LOGGER);
    }
    try {
      getManager(context, RepositoryManager.class).closeRepository(projectId);
    } catch (RuntimeException | java.io.IOException e) {
      Logging.logDebug("Unable to close project repository " + projectId + " - " + e, e, LOGGER);
    }
    try {
      getManager(context, RegistryManager.class).closeRegistry(projectId);
    } catch (RuntimeException e) {
      Logging.logDebug("Unable to close project registry " + projectId + " - " + e, e, LOGGER);
    }
  }

  /**
   * Returns the manager interface for a manager class.
   *
   * @param context      the current schedule context.
   * @param managerClass manager class.
   * @return manager interface.
   * @throws de.galbevo.firstspirit.server.ManagerNotFoundException if manager for {@code managerClass} not found.
   */
  private static <T> T getManager(final ScheduleContext context, final Class<T> managerClass)
      throws ManagerNotFoundException {
    // Relies on the schedule connection also being a ManagerProvider; any other connection type
    // fails with a ClassCastException.
    final ManagerProvider managerProvider = (ManagerProvider) context.getConnection();
    return managerProvider.getManager(managerClass);
  }

}
