package de.galbevo.firstspirit.admin.gui.schedule;

import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.schedule.CleanUpLogsTask;
import de.galbevo.firstspirit.access.schedule.CleanUpLogsTask.Action;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialog;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;

/**
 * Editor of a {@link CleanUpLogsTask}: for each kind of log whether it is cleaned up, the age (in
 * days) from which on, and whether old files are moved or deleted.
 */
public class CleanUpLogsTaskDialog extends AbstractScheduleTaskDialog<CleanUpLogsTask> {

  private final JCheckBox _cleanUpLogs;
  private final JSpinner _maxLogAge;
  private final JComboBox<Action> _logAction;
  private final JCheckBox _cleanUpScheduleLogs;
  private final JSpinner _maxScheduleLogAge;
  private final JComboBox<Action> _scheduleLogAction;
  private final JCheckBox _cleanUpExportLogs;
  private final JSpinner _maxExportLogAge;
  private final JComboBox<Action> _exportLogAction;
  private final JCheckBox _cleanUpWebAppLogs;
  private final JSpinner _maxWebAppLogAge;
  private final JComboBox<Action> _webAppLogAction;

  public CleanUpLogsTaskDialog(final Host host, final CleanUpLogsTask task) {
    super(host, task, "Clean up logs");
    _cleanUpLogs = addField("cleanUpLogs", "Clean up server logs", checkBox(task.getCleanUpLogs()));
    _maxLogAge = addField("maxLogAge", "Maximum age (days)", spinner(task.getMaxLogAge()));
    _logAction = addField("logAction", "Action", comboBox(Action.values(), task.getLogAction()));
    _cleanUpScheduleLogs = addField("cleanUpScheduleLogs", "Clean up schedule logs", checkBox(task.getCleanUpScheduleLogs()));
    _maxScheduleLogAge = addField("maxScheduleLogAge", "Maximum age (days)", spinner(task.getMaxScheduleLogAge()));
    _scheduleLogAction = addField("scheduleLogAction", "Action", comboBox(Action.values(), task.getScheduleLogAction()));
    _cleanUpExportLogs = addField("cleanUpExportLogs", "Clean up export logs", checkBox(task.getCleanUpExportLogs()));
    _maxExportLogAge = addField("maxExportLogAge", "Maximum age (days)", spinner(task.getMaxExportLogAge()));
    _exportLogAction = addField("exportLogAction", "Action", comboBox(Action.values(), task.getExportLogAction()));
    _cleanUpWebAppLogs = addField("cleanUpWebAppLogs", "Clean up web app logs", checkBox(task.getCleanUpWebAppLogs()));
    _maxWebAppLogAge = addField("maxWebAppLogAge", "Maximum age (days)", spinner(task.getMaxWebAppLogAge()));
    _webAppLogAction = addField("webAppLogAction", "Action", comboBox(Action.values(), task.getWebAppLogAction()));
  }

  @Override
  protected void apply() {
    _task.setCleanUpLogs(_cleanUpLogs.isSelected());
    _task.setMaxLogAge((int) longValue(_maxLogAge));
    _task.setLogAction(selected(_logAction));
    _task.setCleanUpScheduleLogs(_cleanUpScheduleLogs.isSelected());
    _task.setMaxScheduleLogAge((int) longValue(_maxScheduleLogAge));
    _task.setScheduleLogAction(selected(_scheduleLogAction));
    _task.setCleanUpExportLogs(_cleanUpExportLogs.isSelected());
    _task.setMaxExportLogAge((int) longValue(_maxExportLogAge));
    _task.setExportLogAction(selected(_exportLogAction));
    _task.setCleanUpWebAppLogs(_cleanUpWebAppLogs.isSelected());
    _task.setMaxWebAppLogAge((int) longValue(_maxWebAppLogAge));
    _task.setWebAppLogAction(selected(_webAppLogAction));
  }

  /**
   * Loaded by name from CleanUpLogsTaskFactoryImpl.
   */
  public static class CleanUpLogsTaskDialogFactory extends ScheduleTaskDialogFactory {
    public CleanUpLogsTaskDialogFactory(final CleanUpLogsTask task) {
      super(task);
    }

    @Override
    public ScheduleTaskDialog createDialog(final Host host) {
      return new CleanUpLogsTaskDialog(host, (CleanUpLogsTask) getTask());
    }
  }
}
