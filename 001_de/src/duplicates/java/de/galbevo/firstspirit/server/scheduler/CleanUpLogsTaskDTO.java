/*
 * Holds the settings of a scheduled log clean-up: for each of four log kinds (server, schedule,
 * export and web-app) a switch, a maximum age and an Action. The named constructor switches on
 * only server-log clean-up and gives the first three kinds an age of 30 and the MOVE action. The
 * web-app settings stay at Java defaults (off, 0, null) until their setters are called.
 * getExecutorClassName ties these settings to CleanUpLogsTaskExecutor, which reads them through
 * the CleanUpLogsTask getters.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.schedule.CleanUpLogsTask.Action;

public class CleanUpLogsTaskDTO extends ScheduleTaskDTO implements ScheduleTaskFactory.TaskDto {

  private static final long serialVersionUID = 47110815L;
  private static boolean SERIALIZE_SUPER_CLASS = true;

  private boolean _cleanUpLogs;
  private boolean _cleanUpScheduleLogs;
  private boolean _cleanUpExportLogs;
  /**
   * Ages are plain ints with no range check in this class; CleanUpLogsTaskExecutor hands them
   * unchanged to LoggingManager.
   */
  private int _maxLogAge;
  private int _maxScheduleLogAge;
  private int _maxExportLogAge;
  /**
   * Only Action.DELETE makes the executor delete; any other value, including null, is passed on as
   * a non-deleting clean-up.
   */
  private Action _logAction;
  private Action _scheduleLogAction;
  private Action _exportLogAction;
  private boolean _cleanUpWebAppLogs;
  private int _maxWebAppLogAge;
  private Action _webAppLogAction;

  /**
   * Passes null to the superclass and leaves every field at its Java default, so all four switches
   * are off, every age is 0 and every action is null.
   */
  CleanUpLogsTaskDTO() {
    super(null);
  }

  /**
   * Sets defaults for three log kinds only; each setter below can change them afterwards.
   */
  public CleanUpLogsTaskDTO(final String name) {
    super(name, null);

    _cleanUpLogs = true;
    _cleanUpScheduleLogs = false;
    _cleanUpExportLogs = false;

    _maxLogAge = 30;
    _maxScheduleLogAge = 30;
    _maxExportLogAge = 30;

    _logAction = Action.MOVE;
    _scheduleLogAction = Action.MOVE;
    _exportLogAction = Action.MOVE;
  }

  public boolean getCleanUpLogs() {
    return _cleanUpLogs;
  }

  public void setCleanUpLogs(final boolean cleanUpLogs) {
    _cleanUpLogs = cleanUpLogs;
  }

  public boolean getCleanUpScheduleLogs() {
    return _cleanUpScheduleLogs;
  }

  public void setCleanUpScheduleLogs(final boolean cleanUpScheduleLogs) {
    _cleanUpScheduleLogs = cleanUpScheduleLogs;
  }

  public boolean getCleanUpExportLogs() {
    return _cleanUpExportLogs;
  }

  public void setCleanUpExportLogs(final boolean cleanUpExportLogs) {
    _cleanUpExportLogs = cleanUpExportLogs;
  }

  public boolean getCleanUpWebAppLogs() {
    return _cleanUpWebAppLogs;
  }

  public void setCleanUpWebAppLogs(final boolean cleanUpWebAppLogs) {
    _cleanUpWebAppLogs = cleanUpWebAppLogs;
  }

  public int getMaxLogAge() {
    return _maxLogAge;
  }

  public void setMaxLogAge(final int maxLogAge) {
    _maxLogAge = maxLogAge;
  }

  public int getMaxScheduleLogAge() {
    return _maxScheduleLogAge;
  }

  public void setMaxScheduleLogAge(final int maxScheduleLogAge) {
    _maxScheduleLogAge = maxScheduleLogAge;
  }

  public int getMaxExportLogAge() {
    return _maxExportLogAge;
  }

  public void setMaxExportLogAge(final int maxExportLogAge) {
    _maxExportLogAge = maxExportLogAge;
  }
  
  public int getMaxWebAppLogAge() {
    return _maxWebAppLogAge;
  }

  public void setMaxWebAppLogAge(final int maxWebAppLogAge) {
    _maxWebAppLogAge = maxWebAppLogAge;
  }

  public Action getLogAction() {
    return _logAction;
  }

  public void setLogAction(final Action logAction) {
    _logAction = logAction;
  }

  public Action getScheduleLogAction() {
    return _scheduleLogAction;
  }

  public void setScheduleLogAction(final Action scheduleLogAction) {
    _scheduleLogAction = scheduleLogAction;
  }

  public Action getExportLogAction() {
    return _exportLogAction;
  }

  public void setExportLogAction(final Action exportLogAction) {
    _exportLogAction = exportLogAction;
  }
  
  public Action getWebAppLogAction() {
    return _webAppLogAction;
  }

  public void setWebAppLogAction(final Action webAppLogAction) {
    _webAppLogAction = webAppLogAction;
  }

  /**
   * Names the executor class shown in CleanUpLogsTaskExecutor.java as a string rather than as a
   * class reference.
   */
  @Override
  public String getExecutorClassName() {
    return "de.galbevo.firstspirit.server.scheduler.CleanUpLogsTaskExecutor";
  }

  /**
   * Returns the superclass copy cast to this type, so callers need no cast of their own.
   */
  @Override
  public CleanUpLogsTaskDTO clone() {
    return (CleanUpLogsTaskDTO) super.clone();
  }

}
