/*
 * Runs a scheduled project backup: it reads the backup settings from the schedule task, starts a
 * snapshot, differential or incremental export through the project storage service, collects its
 * result and mails the outcome to a backup address. A backup reported as not performed through
 * BackupRevisionException is logged at info level, while any other exception from the backup is
 * logged as an error with its stack trace mailed; run does not rethrow either kind. getBackupEmail
 * resolves the recipient from the task first and from the server configuration second. When the
 * TsFeatures flag checked in finally is enabled, the project is closed afterwards if no session
 * still uses it.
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
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.BackupRevisionException;
import de.galbevo.firstspirit.server.scheduler.ProjectBackupTaskExecutor;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;

import java.util.List;

/**
 * Executor for ProjectBackupTask2Impl tasks; run casts the context's task to that type, so any
 * other task type fails with ClassCastException before anything is logged.
 */
public class ProjectBackupTask2Executor implements TaskExecutor
{

	/**
	 * The logging calls take a class as their category, so this constant is that class rather than
	 * a logger object.
	 */
	private static final Class<ProjectBackupTask2Executor> LOGGER = ProjectBackupTask2Executor.class;

	@Override
	public void run(final ScheduleContext context) throws Exception {

		final ProjectBackupTask2Impl task = (ProjectBackupTask2Impl) context.getTask();
		final Project project = task.getScheduleEntry().getProject();
		// The null check sits outside the try, so a missing project propagates to the scheduler,
		// sends no mail and never reaches the finally block that may close the project.
		if (project == null)
		{
			throw new IllegalStateException("Schedule entry has no project, backup not possible");
		}

		// Built once from the project id and name plus three flags copied from the task, then
		// passed unchanged to whichever start method the backup type selects.
		final BackupParameters parameters = new BackupParameters(project.getId(), project.getName());
		parameters.setBackupTableData(task.getBackupTableData());
		parameters.setIsBackup(task.getIsBackup());
		parameters.setTagName(task.getTagName());
		try
		{
			// A failure while obtaining the services lands in the generic catch below and is
			// reported like a failed backup.
			AdminService adminService = context.getConnection().getService(AdminService.class);
			ProjectStorage ps = adminService.getProjectStorage();

			ServerActionHandle<ExportProgress, Boolean> actionHandle;

			Logging.logInfo("Starting project backup (project id='" + project.getId() + "', name='" + project.getName() + "')", LOGGER);

			// Enum values are compared by identity; null or any other type reaches the else
			// branch, whose IllegalStateException is caught by the generic handler, so an
			// unsupported type is logged and mailed as a failed backup instead of being thrown.
			if (task.getBackupType() == BackupType.SNAPSHOT)
			{
				actionHandle = ps.startSnapshotExport(parameters);
			}
			else if (task.getBackupType() == BackupType.DIFFERENTIAL)
			{
				actionHandle = ps.startDifferentialBackup(parameters);
			}
			else if (task.getBackupType() == BackupType.INCREMENTAL)
			{
				actionHandle = ps.startIncrementalBackup(parameters);
			}
			else
			{
				// Backup type not supported
				throw new IllegalStateException("Unknown backup type: " + task.getBackupType());
			}

			// Reused as the success log text, the mail subject and the first line of the mail
			// body.
			final String resMsg = "Finished project backup (project id='" + project.getId() + "', name='" + project.getName() + "')";

			ExportProgress lastProgress;
			try {
				actionHandle.getResult();
				// This line is written before the final progress is inspected, so it can appear in
				// the log even when the progress then reports an exception and the failure path
				// runs.
				Logging.logInfo(resMsg, LOGGER);
			} finally {
				// The progress is read in finally so its recorded exception is checked whether
				// getResult returned or threw; an exception thrown here replaces one from
				// getResult, and when the progress carries none a getResult exception propagates
				// unchanged to the catch blocks below.
				lastProgress = actionHandle.getProgress(true);
				final Exception exception = lastProgress.getException();
				if (exception != null)
				{
					throw exception;
				}
			}
			// Send mail to project backup email address
			final String projectBackupEmail = getBackupEmail(context, task);


			// Success mail needs both a resolved address and the task's send flag; the body is the
			// finished message followed by one exported file name per line, and a null file list
			// leaves just the message.
			if (projectBackupEmail != null && task.getSendBackupMail())
			{
				final StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(resMsg).append("\n\n");

				final List<ExportFile> exportFileList = lastProgress.getExportFiles();
				if (exportFileList != null) {
					for (final ExportFile exportFile : exportFileList) {
						stringBuilder.append(exportFile.getName()).append('\n');
					}
				}

				final MailService mailService = context.getConnection().getService(MailService.class);

				mailService.sendMail(projectBackupEmail, resMsg, stringBuilder.toString());
			}
		}
		catch (BackupRevisionException e)
		{
			// Treated as a skipped backup rather than a failure: logged at info level without a
			// stack trace, and mailed only when the normal send flag is set, with the same text as
			// subject and body.
			final String logString = "Project backup was not performed (project id='" + project.getId() + "', name='" + project.getName() + "') - " + e.getMessage();
			// Send mail to project backup email address
			final String projectBackupEmail = getBackupEmail(context, task);

			if (projectBackupEmail != null && task.getSendBackupMail())
			{
				final MailService mailService = context.getConnection().getService(MailService.class);

				mailService.sendMail(projectBackupEmail, logString, logString);
			}

			Logging.logInfo(logString, LOGGER);
		}
		catch (Exception e)
		{
			// Appending the exception itself includes its class name; mail goes out if either send
			// flag is set, so the on-error flag alone is enough, and the body adds the full stack
			// trace.
			final String logString = "Project backup failed (project id='" + project.getId() + "', name='" + project.getName() + "') - " + e;
			// Send mail to project backup email address
			final String projectBackupEmail = getBackupEmail(context, task);

			if (projectBackupEmail != null && (task.getSendBackupMail() || task.getSendBackupMailOnError()))
			{
				final StringBuilder stringBuilder = new StringBuilder();
				stringBuilder
					.append(logString).append("\n\n")
					.append(StringUtil.stackTraceToString(e)).append('\n');

				final MailService mailService = context.getConnection().getService(MailService.class);
				mailService.sendMail(projectBackupEmail, logString, stringBuilder.toString());
			}

			Logging.logError(logString, e, LOGGER);
		}
		finally
		{
			// Runs after success and after both handled failure paths; with the flag on, the
			// project is closed only when hasSessions reports no session for its id.
			if (TsFeatures.CORE_12838.isEnabled())
			{
				if (!ProjectBackupTaskExecutor.hasSessions(context, project.getId()))
				{
					ProjectBackupTaskExecutor.closeProject(context, project.getId());
				}
			}
		}
	}

	/**
	 * Returns the email address that used for sending a mail to. This can be the global project email address from the
	 * server or the specific email address in the task if the task contains one.
	 * @param context Schedule Context
	 * @param task Schedule Task
	 * @return the actual email address or null
	 */
	private static String getBackupEmail(final ScheduleContext context, final ProjectBackupTask2Impl task)
	{
		// Example: a null or empty task address falls back to the server's configured backup
		// address; if that is also null or empty the method returns null, which all three callers
		// treat as sending no mail.
		String projectBackupEmail = task.getBackupEmail();
		if (projectBackupEmail == null || projectBackupEmail.isEmpty())
		{
			projectBackupEmail = context.getConnection().getServerConfiguration().getBackupEmail();
		}
		if (projectBackupEmail == null || projectBackupEmail.isEmpty())
		{
			projectBackupEmail = null;
		}
		return projectBackupEmail;
	}

	/**
	 * A test run only writes a log line; no export starts, no mail is sent and the project is
	 * never closed.
	 */
	@Override
	public void test(final ScheduleContext context) throws Exception {
		Logging.logInfo("test - project export not performed", LOGGER);
	}
}
