/*
 * Runs a scheduled project backup. It copies the task's settings into BackupParameters, starts a
 * snapshot, differential or incremental export through the project storage, reads the handle's
 * result, then checks the recorded progress for an exception. Success, skipped backups and
 * failures are each logged and optionally mailed to the task's address or the server's. Apart from
 * a missing project, exceptions are handled here and not passed on.
 */
package de.galbevo.firstspirit.server.scheduler.backup;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.MailService;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.admin.ProjectStorage;
import de.galbevo.firstspirit.access.export.BackupParameters;
import de.galbevo.firstspirit.access.export.BackupType;
import de.galbevo.firstspirit.access.export.ExportFile;
import de.galbevo.firstspirit.access.export.ExportProgress;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.admin.ProjectBackupTask2Impl;
import de.galbevo.firstspirit.manager.BackupRevisionException;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;

import java.util.List;

public class ProjectBackupTask2Executor implements TaskExecutor {
	private static final Class<ProjectBackupTask2Executor> LOGGER = ProjectBackupTask2Executor.class;

	@Override
	public void run(final ScheduleContext context) throws Exception {
		final ProjectBackupTask2Impl task = (ProjectBackupTask2Impl) context.getTask();
		final Project project = task.getScheduleEntry().getProject();
		// This check sits before the try block, so its exception reaches the caller and is neither
		// logged nor mailed here.
		if (project == null) {
			throw new IllegalStateException("Schedule entry has no project, backup not possible");
		}
		final BackupParameters parameters = new BackupParameters(project.getId(), project.getName());
		parameters.setBackupTableData(task.getBackupTableData());
		parameters.setIsBackup(task.getIsBackup());
		parameters.setTagName(task.getTagName());

		try {
			final ProjectStorage projectStorage = context.getConnection().getService(AdminService.class).getProjectStorage();
			Logging.logInfo("Starting project backup (project id='" + project.getId() + "', name='" + project.getName() + "')", LOGGER);
			final ServerActionHandle<ExportProgress, Boolean> actionHandle;
			// A null backup type throws NullPointerException here, and an unknown type throws the
			// exception below. The generic handler reports both like any other failure.
			if (task.getBackupType().equals(BackupType.SNAPSHOT)) {
				actionHandle = projectStorage.startSnapshotExport(parameters);
			} else if (task.getBackupType().equals(BackupType.DIFFERENTIAL)) {
				actionHandle = projectStorage.startDifferentialBackup(parameters);
			} else if (task.getBackupType().equals(BackupType.INCREMENTAL)) {
				actionHandle = projectStorage.startIncrementalBackup(parameters);
			} else {
				throw new IllegalStateException("Unknown backup type: " + task.getBackupType());
			}

			final String finishedMessage = "Finished project backup (project id='" + project.getId() + "', name='" + project.getName() + "')";
			final ExportProgress progress;
			try {
				actionHandle.getResult();
				Logging.logInfo(finishedMessage, LOGGER);
			} finally {
				// This runs even when getResult throws, so the progress is always read. An
				// exception stored in it is thrown from the finally block and replaces any
				// exception from getResult.
				progress = actionHandle.getProgress(true);
				final Exception exception = progress.getException();
				if (exception != null) {
					throw exception;
				}
			}

			final String backupEmail = getBackupEmail(context, task);
			// Success mail needs a resolved address and the sendBackupMail flag. The body is the
			// finished message, a blank line, then one export file name per line; with a null file
			// list it is the header only.
			if (backupEmail != null && task.getSendBackupMail()) {
				final StringBuilder email = new StringBuilder();
				email.append(finishedMessage).append("\n\n");
				final List<ExportFile> exportFiles = progress.getExportFiles();
				if (exportFiles != null) {
					for (ExportFile exportFile : exportFiles) {
						email.append(exportFile.getName()).append('\n');
					}
				}
				context.getConnection().getService(MailService.class).sendMail(backupEmail, finishedMessage, email.toString());
			}
		} catch (BackupRevisionException e) {
			final String message = "Project backup was not performed (project id='" + project.getId()
					+ "', name='" + project.getName() + "') - " + e.getMessage();
			final String backupEmail = getBackupEmail(context, task);
			if (backupEmail != null && task.getSendBackupMail()) {
				context.getConnection().getService(MailService.class).sendMail(backupEmail, message, message);
			}
			Logging.logInfo(message, LOGGER);
		} catch (Exception e) {
			final String errorMessage = "Project backup failed (project id='" + project.getId() + "', name='" + project.getName() + "') - " + e;
			final String backupEmail = getBackupEmail(context, task);
			// Errors are mailed if either mail flag is set, with the stack trace appended to the
			// body.
			if (backupEmail != null && (task.getSendBackupMail() || task.getSendBackupMailOnError())) {
				final StringBuilder email = new StringBuilder();
				email.append(errorMessage).append("\n\n");
				email.append(StringUtil.stackTraceToString(e)).append('\n');
				context.getConnection().getService(MailService.class).sendMail(backupEmail, errorMessage, email.toString());
			}
			Logging.logError(errorMessage, e, LOGGER);
		}
	}

	private static String getBackupEmail(final ScheduleContext context, final ProjectBackupTask2Impl task) {
		String backupEmail = task.getBackupEmail();
		// The task's address takes precedence; if it is null or empty, the server-wide address is
		// used. If that is also null or empty, the result is null, which suppresses every mail.
		if ((backupEmail == null) || (backupEmail.length() == 0)) {
			backupEmail = context.getConnection().getServerConfiguration().getBackupEmail();
		}
		if ((backupEmail != null) && (backupEmail.length() > 0)) {
			return backupEmail;
		}
		return null;
	}


	@Override
	public void test(final ScheduleContext context) throws Exception {
		// Test mode only logs; no export is started.
		Logging.logInfo("test - project export not performed", LOGGER);
	}
}
