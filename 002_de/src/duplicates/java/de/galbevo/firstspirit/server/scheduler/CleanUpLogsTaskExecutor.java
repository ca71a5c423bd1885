/*
 * Runs a log clean-up schedule task. It reads the task from the schedule context and gets the
 * logging manager from the server connection. Then, for each of four log kinds (server, scheduler,
 * export, web app) whose flag is set, it passes that kind's maximum age and whether its action is
 * DELETE.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.schedule.CleanUpLogsTask;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.server.LoggingManager;

public class CleanUpLogsTaskExecutor implements TaskExecutor {

	@Override
	public void run(ScheduleContext context) throws Exception {
		final CleanUpLogsTask task = (CleanUpLogsTask) context.getTask();
		// The assert runs only when assertions are enabled; otherwise a null task shows up as a
		// NullPointerException at the first flag check below.
		assert task != null : "task is null";
		final LoggingManager loggingManager = ((ServerConnection) context.getConnection()).getManager(LoggingManager.class);
		// The four blocks are independent and run in this order, so an exception thrown by one
		// clean-up call stops the ones after it.
		if (task.getCleanUpLogs()) {
			loggingManager.cleanUpServerLogs(task.getMaxLogAge(), task.getLogAction() == CleanUpLogsTask.Action.DELETE);
		}
		if (task.getCleanUpScheduleLogs()) {
			loggingManager.cleanUpSchedulerLogs(task.getMaxScheduleLogAge(), task.getScheduleLogAction() == CleanUpLogsTask.Action.DELETE);
		}
		if (task.getCleanUpExportLogs()) {
			loggingManager.cleanUpExportLogs(task.getMaxExportLogAge(), task.getExportLogAction() == CleanUpLogsTask.Action.DELETE);
		}
		if (task.getCleanUpWebAppLogs()) {
			loggingManager.cleanUpWebAppLogs(task.getMaxWebAppLogAge(), task.getWebAppLogAction() == CleanUpLogsTask.Action.DELETE);
		}
	}

	@Override
	public void test(ScheduleContext context) throws Exception {
		CleanUpLogsTask task = (CleanUpLogsTask) context.getTask();
		// Only checks that the context holds a non-null task of the right type; no logs are
		// touched.
		assert task != null : "task is null";
	}

}
