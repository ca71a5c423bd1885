/*
 * Runs a scheduled log clean-up by reading the task's settings and asking the server's
 * LoggingManager to clean each log kind that is switched on. The four kinds are checked one after
 * another and independently, so any mix can run. test only checks the task's type.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.schedule.CleanUpLogsTask;
import de.galbevo.firstspirit.access.schedule.CleanUpLogsTask.Action;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.server.LoggingManager;

public class CleanUpLogsTaskExecutor implements TaskExecutor {
  @Override
  public void run(final ScheduleContext ctx) throws Exception {
    final CleanUpLogsTask task = (CleanUpLogsTask) ctx.getTask();
    assert task != null : "task is null";
    final Connection connection = ctx.getConnection();

    // The cast assumes a server-side connection; any other Connection type throws
    // ClassCastException here, before any clean-up starts.
    final LoggingManager loggingManager = ((ServerConnection)connection).getManager(LoggingManager.class);

    if (task.getCleanUpLogs()) {
      // The second argument is true only for Action.DELETE; MOVE (the DTO default), null or any
      // other value passes false.
      loggingManager.cleanUpServerLogs(task.getMaxLogAge(), task.getLogAction() == Action.DELETE);
    }

    if (task.getCleanUpScheduleLogs()) {
      loggingManager.cleanUpSchedulerLogs(task.getMaxScheduleLogAge(), task.getScheduleLogAction() == Action.DELETE);
    }

    if (task.getCleanUpExportLogs()) {
      loggingManager.cleanUpExportLogs(task.getMaxExportLogAge(), task.getExportLogAction() == Action.DELETE);
    }

    if (task.getCleanUpWebAppLogs()) {
      loggingManager.cleanUpWebAppLogs(task.getMaxWebAppLogAge(), task.getWebAppLogAction() == Action.DELETE);
    }
  }

  /**
   * Never touches the LoggingManager. A wrong task type still fails the cast, while the null check
   * acts only when assertions are enabled.
   */
  @Override
  public void test(final ScheduleContext ctx) throws Exception {
    final CleanUpLogsTask task = (CleanUpLogsTask) ctx.getTask();
    assert task != null : "task is null";
  }
}
