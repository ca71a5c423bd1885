package de.galbevo.firstspirit.access.schedule;

/**
 * Schedule task for cleaning up the log files.
 */
public interface CleanUpLogsTask extends ScheduleTask
{
  /**
   * Indicates whether the main log files should be cleaned up or not.
   *
   * @return <b>true</b> if the log files should be cleaned up, <b>false</b> if not.
   */
  boolean getCleanUpLogs();

  /**
   * Determines whether the main log files should be cleaned up or not.
   *
   * @param cleanUpLogs <b>true</b> if the log files should be cleaned up, <b>false</b> if not.
   */
  void setCleanUpLogs(boolean cleanUpLogs);

  /**
   * Number of days that a main log file must not have been modified to be considered
   * for clean-up.
   *
   * @return the maximum age of a main log file.
   * @see #getCleanUpLogs()
   */
  int getMaxLogAge();

  /**
   * Sets the maximum age of main log files in days.
   *
   * @param maxLogAge the maximum age of a main log files.
   * @see #setCleanUpLogs(boolean)
   */
  void setMaxLogAge(int maxLogAge);

  /**
   * Indicates what should happen to main log files that are older
   * than {@link #getMaxLogAge()} days.
   *
   * @return the action to be executed with main log files too old.
   * @see #getCleanUpLogs()
   */
  Action getLogAction();

  /**
   * Sets what should happen to main log files that are older
   * than {@link #getMaxLogAge()} days. This can be either
   * deleting or moving them.
   *
   * @param logAction the action to be executed with main log files too old.
   * @see #setCleanUpLogs(boolean)
   */
  void setLogAction(Action logAction);

  /**
   * Indicates whether the log files of previous schedule runs
   * should be cleaned up or not.
   *
   * @return <b>true</b> if the log files of schedules should be cleaned up, <b>false</b> if not.
   */
  boolean getCleanUpScheduleLogs();

  /**
   * Determines whether the log files of previous schedule runs
   * should be cleaned up or not.
   *
   * @param cleanUpScheduleLogs <b>true</b> if the log files of schedules should be cleaned up, <b>false</b> if not.
   */
  void setCleanUpScheduleLogs(boolean cleanUpScheduleLogs);

  /**
   * Number of days that a log file of a schedule must not have been modified to be considered
   * for clean-up.
   *
   * @return the maximum age of a log file of a schedule.
   * @see #getCleanUpScheduleLogs()
   */
  int getMaxScheduleLogAge();

  /**
   * Sets the maximum age of log files of schedules in days.
   *
   * @param maxScheduleLogAge the maximum age of a log file of a schedule.
   * @see #setCleanUpScheduleLogs(boolean)
   */
  void setMaxScheduleLogAge(int maxScheduleLogAge);

  /**
   * Indicates what should happen to log files of schedules
   * that are older than {@link #getMaxScheduleLogAge()} days.
   * This can be either deleting or moving them.
   *
   * @return the action to be executed with log files of schedules too old.
   * @see #getCleanUpScheduleLogs()
   */
  Action getScheduleLogAction();

  /**
   * Sets what should happen to log files of schedules
   * that are older than {@link #getMaxScheduleLogAge()} days.
   *
   * @param scheduleLogAction the action to be executed with log files of schedules too old.
   * @see #setCleanUpScheduleLogs(boolean)
   */
  void setScheduleLogAction(Action scheduleLogAction);

  /**
   * Indicates whether the export log files
   * should be cleaned up or not.
   *
   * @return <b>true</b> if the export logs be cleaned up, <b>false</b> if not.
   */
  boolean getCleanUpExportLogs();

  /**
   * Indicates whether the web app log files
   * should be cleaned up or not.
   *
   * @return <b>true</b> if the web app logs be cleaned up, <b>false</b> if not.
   */
  boolean getCleanUpWebAppLogs();

  /**
   * Determines whether the export log files
   * should be cleaned up or not.
   *
   * @param cleanUpExportLogs <b>true</b> if the export logs be cleaned up, <b>false</b> if not.
   */
  void setCleanUpExportLogs(boolean cleanUpExportLogs);

  /**
   * Determines whether the web app log files
   * should be cleaned up or not.
   *
   * @param cleanUpWebAppLogs <b>true</b> if the web app logs be cleaned up, <b>false</b> if not.
   */
  void setCleanUpWebAppLogs(boolean cleanUpWebAppLogs);

  /**
   * Number of days that an export log file
   * must not have been modified to be considered
   * for clean-up.
   *
   * @return the maximum age of an export log file.
   * @see #getCleanUpExportLogs()
   */
  int getMaxExportLogAge();

  /**
   * Number of days that an web app log file
   * must not have been modified to be considered
   * for clean-up.
   *
   * @return the maximum age of a web app file.
   * @see #getCleanUpWebAppLogs()
   */
  int getMaxWebAppLogAge();

  /**
   * Sets the maximum age of export log files in days.
   *
   * @param maxExportLogAge the maximum age of an export log file.
   * @see #setCleanUpExportLogs(boolean)
   */
  void setMaxExportLogAge(int maxExportLogAge);

  /**
   * Sets the maximum age of web app files in days.
   *
   * @param maxWebAppLogAge the maximum age of a web app file.
   * @see #setCleanUpWebAppLogs(boolean)
   */
  void setMaxWebAppLogAge(int maxWebAppLogAge);

  /**
   * Indicates what should happen to export files
   * that are older than {@link #getMaxExportLogAge()} days.
   *
   * @return the action to be executed with export files too old.
   * @see #getCleanUpExportLogs()
   */
  Action getExportLogAction();

  /**
   * Indicates what should happen to web app files
   * that are older than {@link #getMaxWebAppLogAge()} days.
   *
   * @return the action to be executed with web app files too old.
   * @see #getCleanUpWebAppLogs()
   */
  Action getWebAppLogAction();

  /**
   * Sets what should happen to export files
   * that are older than {@link #getMaxExportLogAge()} days.
   *
   * @param exportLogAction the action to be executed with export files too old.
   * @see #setCleanUpExportLogs(boolean)
   */
  void setExportLogAction(Action exportLogAction);

  /**
   * Sets what should happen to web app files
   * that are older than {@link #getMaxWebAppLogAge()} days.
   *
   * @param webAppLogAction the action to be executed with web app files too old.
   * @see #setCleanUpWebAppLogs(boolean)
   */
  void setWebAppLogAction(Action webAppLogAction);


  /**
   * Action to be executed on log files.
   */
  enum Action
  {
    /**
     * Move the log file.
     */
    MOVE,
    /**
     * Delete the log file.
     */
    DELETE;
  }
}
