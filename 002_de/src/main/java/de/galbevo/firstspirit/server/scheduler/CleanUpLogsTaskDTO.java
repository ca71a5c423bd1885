package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.schedule.CleanUpLogsTask;

/**
 * Holds the settings for four log kinds: server, scheduler, export and web application. Each kind
 * has an on/off flag, a maximum age and an action.
 */
public class CleanUpLogsTaskDTO extends ScheduleTaskDTO implements ScheduleTaskFactory.TaskDto {

	private static final long serialVersionUID = 47110815L;

	/**
	 * Read through reflection by the serialization code of the superclass; the name must stay
	 * unchanged.
	 */
	private static boolean SERIALIZE_SUPER_CLASS = true;

	private boolean _cleanUpLogs;
	private boolean _cleanUpScheduleLogs;
	private boolean _cleanUpExportLogs;

	private int _maxLogAge;
	private int _maxScheduleLogAge;
	private int _maxExportLogAge;

	private CleanUpLogsTask.Action _logAction;
	private CleanUpLogsTask.Action _scheduleLogAction;
	private CleanUpLogsTask.Action _exportLogAction;

	private boolean _cleanUpWebAppLogs;
	private int _maxWebAppLogAge;
	private CleanUpLogsTask.Action _webAppLogAction;

	/**
	 * Package-private no-argument constructor for deserialization; every field keeps its Java
	 * default, including null actions.
	 */
	CleanUpLogsTaskDTO() {
	}

	public CleanUpLogsTaskDTO(final String name) {
		super(name);

		// Defaults: only server logs are cleaned, with a maximum age of 30 and MOVE as the action
		// for the first three kinds. The web application fields are not set here, so they stay
		// false, 0 and null.
		_cleanUpLogs = true;
		_cleanUpScheduleLogs = false;
		_cleanUpExportLogs = false;

		_maxLogAge = 30;
		_maxScheduleLogAge = 30;
		_maxExportLogAge = 30;

		_logAction = CleanUpLogsTask.Action.MOVE;
		_scheduleLogAction = CleanUpLogsTask.Action.MOVE;
		_exportLogAction = CleanUpLogsTask.Action.MOVE;
	}

	/**
	 * Returns true if server logs should be cleaned.
	 *
	 * @return true if server logs should be cleaned.
	 */
	public boolean getCleanUpLogs() {
		return _cleanUpLogs;
	}

	/**
	 * Defines if server logs should be cleaned.
	 *
	 * @param cleanUpLogs if true, server logs will be cleaned.
	 */
	public void setCleanUpLogs(final boolean cleanUpLogs) {
		_cleanUpLogs = cleanUpLogs;
	}

	/**
	 * Returns true if scheduler logs should be cleaned.
	 *
	 * @return true if scheduler logs should be cleaned.
	 */
	public boolean getCleanUpScheduleLogs() {
		return _cleanUpScheduleLogs;
	}

	/**
	 * Defines if scheduler logs should be cleaned.
	 *
	 * @param cleanUpScheduleLogs if true, scheduler logs will be cleaned.
	 */
	public void setCleanUpScheduleLogs(final boolean cleanUpScheduleLogs) {
		_cleanUpScheduleLogs = cleanUpScheduleLogs;
	}

	/**
	 * Returns true if export logs should be cleaned.
	 *
	 * @return true if export logs should be cleaned.
	 */
	public boolean getCleanUpExportLogs() {
		return _cleanUpExportLogs;
	}

	/**
	 * Defines if export logs should be cleaned.
	 *
	 * @param cleanUpExportLogs if true, export logs will be cleaned.
	 */
	public void setCleanUpExportLogs(final boolean cleanUpExportLogs) {
		_cleanUpExportLogs = cleanUpExportLogs;
	}

	/**
	 * Returns true if webApp logs should be cleaned.
	 *
	 * @return true if webApp logs should be cleaned.
	 */
	public boolean getCleanUpWebAppLogs() {
		return _cleanUpWebAppLogs;
	}

	/**
	 * Defines if webApp logs should be cleaned.
	 *
	 * @param cleanUpWebAppLogs if true, webApp logs will be cleaned.
	 */
	public void setCleanUpWebAppLogs(final boolean cleanUpWebAppLogs) {
		_cleanUpWebAppLogs = cleanUpWebAppLogs;
	}

	/**
	 * Returns the maximum age of server logs.
	 *
	 * @return the maximum age of server logs.
	 */
	public int getMaxLogAge() {
		return _maxLogAge;
	}

	/**
	 * Defines the maximum age of server logs.
	 *
	 * @param maxLogAge the maximum age of server logs.
	 */
	public void setMaxLogAge(final int maxLogAge) {
		_maxLogAge = maxLogAge;
	}

	/**
	 * Returns the maximum age of scheduler logs.
	 *
	 * @return the maximum age of scheduler logs.
	 */
	public int getMaxScheduleLogAge() {
		return _maxScheduleLogAge;
	}

	/**
	 * Defines the maximum age of scheduler logs.
	 *
	 * @param maxScheduleLogAge the maximum age of scheduler logs.
	 */
	public void setMaxScheduleLogAge(final int maxScheduleLogAge) {
		_maxScheduleLogAge = maxScheduleLogAge;
	}

	/**
	 * Returns the maximum age of export logs.
	 *
	 * @return the maximum age of export logs.
	 */
	public int getMaxExportLogAge() {
		return _maxExportLogAge;
	}

	/**
	 * Defines the maximum age of export logs.
	 *
	 * @param maxExportLogAge the maximum age of export logs.
	 */
	public void setMaxExportLogAge(final int maxExportLogAge) {
		_maxExportLogAge = maxExportLogAge;
	}

	/**
	 * Returns the maximum age of webApp logs.
	 *
	 * @return the maximum age of webApp logs.
	 */
	public int getMaxWebAppLogAge() {
		return _maxWebAppLogAge;
	}

	/**
	 * Defines the maximum age of webApp logs.
	 *
	 * @param maxWebAppLogAge the maximum age of webApp logs.
	 */
	public void setMaxWebAppLogAge(final int maxWebAppLogAge) {
		_maxWebAppLogAge = maxWebAppLogAge;
	}

	/**
	 * Returns the action for server logs clean up.
	 *
	 * @return the action for server logs clean up.
	 */
	public CleanUpLogsTask.Action getLogAction() {
		return _logAction;
	}

	/**
	 * Defines the action for server logs clean up.
	 *
	 * @param logAction the action for server logs clean up.
	 */
	public void setLogAction(final CleanUpLogsTask.Action logAction) {
		_logAction = logAction;
	}

	/**
	 * Returns the action for scheduler logs clean up.
	 *
	 * @return the action for scheduler logs clean up.
	 */
	public CleanUpLogsTask.Action getScheduleLogAction() {
		return _scheduleLogAction;
	}

	/**
	 * Defines the action for scheduler logs clean up.
	 *
	 * @param scheduleLogAction the action for scheduler logs clean up.
	 */
	public void setScheduleLogAction(final CleanUpLogsTask.Action scheduleLogAction) {
		_scheduleLogAction = scheduleLogAction;
	}

	/**
	 * Returns the action for export logs clean up.
	 *
	 * @return the action for export logs clean up.
	 */
	public CleanUpLogsTask.Action getExportLogAction() {
		return _exportLogAction;
	}

	/**
	 * Defines the action for export logs clean up.
	 *
	 * @param exportLogAction the action for export logs clean up.
	 */
	public void setExportLogAction(final CleanUpLogsTask.Action exportLogAction) {
		_exportLogAction = exportLogAction;
	}

	/**
	 * Returns the action for webApp logs clean up.
	 *
	 * @return the action for webApp logs clean up.
	 */
	public CleanUpLogsTask.Action getWebAppLogAction() {
		return _webAppLogAction;
	}

	/**
	 * Defines the action for webApp logs clean up.
	 *
	 * @param webAppLogAction the action for webApp logs clean up.
	 */
	public void setWebAppLogAction(final CleanUpLogsTask.Action webAppLogAction) {
		_webAppLogAction = webAppLogAction;
	}

	/**
	 * The executor is named as a string and loaded by name at run time, so renaming the class
	 * requires updating this string.
	 */
	@Override
	public String getExecutorClassName() {
		return "de.galbevo.firstspirit.server.scheduler.CleanUpLogsTaskExecutor";
	}

	@Override
	public CleanUpLogsTaskDTO clone() {
		return (CleanUpLogsTaskDTO) super.clone();
	}
}
