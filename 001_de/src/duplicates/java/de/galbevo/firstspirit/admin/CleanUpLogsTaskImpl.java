/*
 * Exposes a clean-up-logs schedule task as a typed view over its CleanUpLogsTaskDTO. Every getter
 * and setter reads or writes the matching DTO field obtained from getDto(), and the class holds no
 * state of its own. The settings come in four groups, for general, schedule, export and web-app
 * logs. Each group has an on/off flag, a maximum age and an Action. Setters write the DTO directly
 * and do not bracket the change with the schedule entry's beginChange/endChange calls.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.CleanUpLogsTask;
import de.galbevo.firstspirit.server.scheduler.CleanUpLogsTaskDTO;

public class CleanUpLogsTaskImpl extends ScheduleTaskImpl<CleanUpLogsTaskDTO> implements CleanUpLogsTask {

	public CleanUpLogsTaskImpl(final ScheduleEntryImpl parent,
			final CleanUpLogsTaskDTO dto) {
		// The third argument of the superclass constructor is passed as null for this task type.
		super(parent, dto, null);
	}

	@Override
	public boolean getCleanUpLogs() {
		return getDto().getCleanUpLogs();
	}

	public void setCleanUpLogs(final boolean cleanUpLogs) {
		getDto().setCleanUpLogs(cleanUpLogs);
	}

	@Override
	public int getMaxLogAge() {
		return getDto().getMaxLogAge();
	}

	/**
	 * The parameter is named in days, but the value is stored unchanged with no range check, so
	 * zero or negative ages reach the DTO as given.
	 */
	public void setMaxLogAge(final int maxAgeInDays) {
		getDto().setMaxLogAge(maxAgeInDays);
	}

	@Override
	public Action getLogAction() {
		return getDto().getLogAction();
	}

	/**
	 * The action is stored as given, null included. No default is substituted on read here, unlike
	 * the strategy getter in FeatureTaskImpl.
	 */
	public void setLogAction(final Action action) {
		getDto().setLogAction(action);
	}

	@Override
	public boolean getCleanUpScheduleLogs() {
		return getDto().getCleanUpScheduleLogs();
	}

	public void setCleanUpScheduleLogs(final boolean cleanUpScheduleLogs) {
		getDto().setCleanUpScheduleLogs(cleanUpScheduleLogs);
	}

	@Override
	public int getMaxScheduleLogAge() {
		return getDto().getMaxScheduleLogAge();
	}

	public void setMaxScheduleLogAge(final int maxAgeInDays) {
		getDto().setMaxScheduleLogAge(maxAgeInDays);
	}

	@Override
	public Action getScheduleLogAction() {
		return getDto().getScheduleLogAction();
	}

	public void setScheduleLogAction(final Action action) {
		getDto().setScheduleLogAction(action);
	}

  @Override
  public boolean getCleanUpExportLogs() {
    return getDto().getCleanUpExportLogs();
  }

  @Override
  public boolean getCleanUpWebAppLogs() {
    return getDto().getCleanUpWebAppLogs();
  }

  public void setCleanUpExportLogs(final boolean cleanUpExportLogs) {
    getDto().setCleanUpExportLogs(cleanUpExportLogs);
  }

  public void setCleanUpWebAppLogs(final boolean cleanUpWebAppLogs) {
    getDto().setCleanUpWebAppLogs(cleanUpWebAppLogs);
  }

  @Override
  public int getMaxExportLogAge() {
    return getDto().getMaxExportLogAge();
  }

  @Override
  public int getMaxWebAppLogAge() {
    return getDto().getMaxWebAppLogAge();
  }

  public void setMaxExportLogAge(final int maxAgeInDays) {
    getDto().setMaxExportLogAge(maxAgeInDays);
  }

  public void setMaxWebAppLogAge(final int maxAgeInDays) {
    getDto().setMaxWebAppLogAge(maxAgeInDays);
  }

  @Override
  public Action getExportLogAction() {
    return getDto().getExportLogAction();
  }

  @Override
  public Action getWebAppLogAction() {
    return getDto().getWebAppLogAction();
  }

  public void setExportLogAction(final Action action) {
    getDto().setExportLogAction(action);
  }

  public void setWebAppLogAction(final Action action) {
    getDto().setWebAppLogAction(action);
  }
}
