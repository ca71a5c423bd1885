package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.CleanUpLogsTask;
import de.galbevo.firstspirit.access.schedule.CleanUpLogsTask.Action;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

/**
 * Editor of a {@link CleanUpLogsTask}: for each kind of log whether it is cleaned up, the age (in
 * days) from which on, and whether old files are moved or deleted.
 */
public class CleanUpLogsTaskDialog extends AbstractScheduleTaskDialog<CleanUpLogsTask> {

  private static final long serialVersionUID = 1L;

  /**
   * Four kinds of log, each with three editors: whether to clean up, maximum age, and action.
   * apply() reads them back under the same names.
   */
  public CleanUpLogsTaskDialog(final Host host, final CleanUpLogsTask task) {
    super(host, task, "Clean up logs");
    addEditor("cleanUpLogs", "Clean up server logs", CHECK_BOX, task.getCleanUpLogs());
    addNumber("maxLogAge", "Server logs: maximum age (days)", task.getMaxLogAge());
    addChoice("logAction", "Server logs: move or delete", Action.values(), task.getLogAction());
    addEditor("cleanUpScheduleLogs", "Clean up schedule logs", CHECK_BOX, task.getCleanUpScheduleLogs());
    addNumber("maxScheduleLogAge", "Schedule logs: maximum age (days)", task.getMaxScheduleLogAge());
    addChoice("scheduleLogAction", "Schedule logs: move or delete", Action.values(), task.getScheduleLogAction());
    addEditor("cleanUpExportLogs", "Clean up export logs", CHECK_BOX, task.getCleanUpExportLogs());
    addNumber("maxExportLogAge", "Export logs: maximum age (days)", task.getMaxExportLogAge());
    addChoice("exportLogAction", "Export logs: move or delete", Action.values(), task.getExportLogAction());
    addEditor("cleanUpWebAppLogs", "Clean up web app logs", CHECK_BOX, task.getCleanUpWebAppLogs());
    addNumber("maxWebAppLogAge", "Web app logs: maximum age (days)", task.getMaxWebAppLogAge());
    addChoice("webAppLogAction", "Web app logs: move or delete", Action.values(), task.getWebAppLogAction());
  }

  @Override
  protected void apply() {
    _task.setCleanUpLogs(isChecked("cleanUpLogs"));
    // The long is cast to int, which keeps only the low 32 bits: 4294967297 becomes 1.
    _task.setMaxLogAge((int) getNumber("maxLogAge"));
    _task.setLogAction((Action) getValue("logAction"));
    _task.setCleanUpScheduleLogs(isChecked("cleanUpScheduleLogs"));
    _task.setMaxScheduleLogAge((int) getNumber("maxScheduleLogAge"));
    _task.setScheduleLogAction((Action) getValue("scheduleLogAction"));
    _task.setCleanUpExportLogs(isChecked("cleanUpExportLogs"));
    _task.setMaxExportLogAge((int) getNumber("maxExportLogAge"));
    _task.setExportLogAction((Action) getValue("exportLogAction"));
    _task.setCleanUpWebAppLogs(isChecked("cleanUpWebAppLogs"));
    _task.setMaxWebAppLogAge((int) getNumber("maxWebAppLogAge"));
    _task.setWebAppLogAction((Action) getValue("webAppLogAction"));
  }

  /**
   * Loaded by name from CleanUpLogsTaskFactoryImpl.
   */
  public static class CleanUpLogsTaskDialogFactory extends ScheduleTaskDialogFactory {
    /**
     * Holds the task. createDialog casts it back to CleanUpLogsTask.
     */
    public CleanUpLogsTaskDialogFactory(final CleanUpLogsTask task) {
      super(task);
    }

    @Override
    public ScheduleTaskDialog createDialog(final Host host) {
      // Each call builds a new dialog filled from the task's current values.
      return new CleanUpLogsTaskDialog(host, (CleanUpLogsTask) getTask());
    }
  }
}
