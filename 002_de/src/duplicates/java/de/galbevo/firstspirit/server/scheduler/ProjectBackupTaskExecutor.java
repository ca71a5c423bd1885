/*
 * Runs a scheduled project backup by exporting the schedule entry's project, with backup settings
 * copied from the task. The export is started on the server's project storage, and both its result
 * and any exception in the final progress are checked. Every outcome is logged. Failures inside
 * the export block are caught and only logged, so run then returns normally; only a missing
 * project or a wrong task type escape as exceptions.
 */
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

/**
 * Task implementation for project Backup.
 */
public class ProjectBackupTaskExecutor implements TaskExecutor {
  /**
   * A Class object passed to Logging as the logging category, not a logger instance.
   */
  private static final Class<ProjectBackupTaskExecutor> LOGGER = ProjectBackupTaskExecutor.class;

  @Override
  public void run(final ScheduleContext context) throws Exception {
    // Throws ClassCastException for any other task implementation.
    final ProjectBackupTaskImpl task = (ProjectBackupTaskImpl) context.getTask();

    final Project project = task.getScheduleEntry().getProject();
    // This check sits outside the try block, so its exception reaches the caller instead of being
    // logged below.
    if (project == null) {
      throw new IllegalStateException("schedule entry has no project, backup not possible");
    }

    final ExportParameters parameters = new ExportParameters(
        project.getId(),
        project.getName()
    );

    // Marks the export as a backup, while the revision limits and content flags come straight from
    // the task.
    parameters.setBackup(true);
    parameters.setMaxRevisionAge(task.getMaxRevisionAge());
    parameters.setMaxRevisionCount(task.getMaxRevisionCount());
    parameters.setExportDeletedElements(task.getExportDeletedElements());
    parameters.setExportTableData(task.getExportTableData());
    parameters.setExportCachedPictures(task.getExportCachedPictures());

    try {

      final ProjectStorage ps = context.getConnection().getService(AdminService.class).getProjectStorage();
      Logging.logInfo("starting project export (project id='" + project.getId()
          + "', name='" + project.getName() + "')", LOGGER
      );
      final ServerActionHandle<ExportProgress, Boolean> handle = ps.startExport(parameters);
      final Boolean res = handle.getResult();

      // any error?
      Exception exception = handle.getProgress(true).getException();
      // An exception stored in the progress is rethrown into the catch below, where it is logged
      // with its stack trace and the result is never examined.
      if (exception != null) {
        throw exception;
      }

      // Only Boolean.TRUE counts as success, so FALSE and null both take the failure branch.
      if (Boolean.TRUE.equals(res)) {
        Logging.logInfo("finished project export (project id='" + project.getId()
            + "', name='" + project.getName() + "')", LOGGER
        );
      } else {
        Logging.logError("project export failed (project id='" + project.getId()
            + "', name='" + project.getName() + "')", LOGGER
        );
      }
    } catch (final Exception e) {
      // Catches every failure from the export and reports it only through the log, since this
      // method calls no state setter on the context.
      Logging.logError("project export failed (project id='" + project.getId()
          + "', name='" + project.getName() + "') - " + e, e, LOGGER
      );
    }
  }

  @Override
  public void test(final ScheduleContext context) throws Exception {
    Logging.logInfo("test - project export not performed", LOGGER);
  }
}
