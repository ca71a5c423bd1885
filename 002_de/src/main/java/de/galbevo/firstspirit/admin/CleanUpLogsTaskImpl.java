/*
 * Exposes the settings of a log clean-up schedule task as a thin view over its CleanUpLogsTaskDTO.
 * Each getter reads, and each setter writes, the matching DTO field directly, so the DTO held by
 * ScheduleTaskImpl is the only state. The settings come in four groups, for general, schedule,
 * export and web app logs. Each group has an on/off flag, a maximum age and an Action.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.CleanUpLogsTask;
import de.galbevo.firstspirit.server.scheduler.CleanUpLogsTaskDTO;

public class CleanUpLogsTaskImpl extends ScheduleTaskImpl<CleanUpLogsTaskDTO> implements CleanUpLogsTask {

	public CleanUpLogsTaskImpl(final ScheduleEntryImpl entry, final CleanUpLogsTaskDTO dto) {
		super(entry, dto);
	}
	
	/**
	 * Setters in this class pass the value straight to the DTO with no permission check and no
	 * change notice to the schedule entry. They write even when the value is unchanged.
	 */
	@Override
	public boolean getCleanUpLogs() {
		return getDto().getCleanUpLogs();
	}

	@Override
	public void setCleanUpLogs(boolean cleanUp) {
		getDto().setCleanUpLogs(cleanUp);
	}
	
	@Override
	public int getMaxLogAge() {
		return getDto().getMaxLogAge();
	}

	/**
	 * Ages in this group and the others are passed through as day counts with no range check, so
	 * zero or negative values reach the DTO as given.
	 */
	@Override
	public void setMaxLogAge(int days) {
		getDto().setMaxLogAge(days);
	}

	@Override
	public Action getLogAction() {
		return getDto().getLogAction();
	}

	@Override
	public void setLogAction(Action action) {
		getDto().setLogAction(action);
	}
	
	@Override
	public boolean getCleanUpScheduleLogs() {
		return getDto().getCleanUpScheduleLogs();
	}

	@Override
	public void setCleanUpScheduleLogs(boolean cleanUp) {
		getDto().setCleanUpScheduleLogs(cleanUp);
	}
	
	@Override
	public int getMaxScheduleLogAge() {
		return getDto().getMaxScheduleLogAge();
	}

	@Override
	public void setMaxScheduleLogAge(int days) {
		getDto().setMaxScheduleLogAge(days);
	}

	@Override
	public Action getScheduleLogAction() {
		return getDto().getScheduleLogAction();
	}

	@Override
	public void setScheduleLogAction(Action action) {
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

    @Override
    public void setCleanUpExportLogs(boolean cleanUp) {
        getDto().setCleanUpExportLogs(cleanUp);
    }

    @Override
    public void setCleanUpWebAppLogs(boolean cleanUp) {
        getDto().setCleanUpWebAppLogs(cleanUp);
    }

    @Override
	public int getMaxExportLogAge() {
		return getDto().getMaxExportLogAge();
	}

	@Override
	public int getMaxWebAppLogAge() {
		return getDto().getMaxWebAppLogAge();
	}

	@Override
	public void setMaxExportLogAge(final int days) {
		getDto().setMaxExportLogAge(days);
	}

	@Override
	public void setMaxWebAppLogAge(final int days) {
		getDto().setMaxWebAppLogAge(days);
	}
    
	@Override
	public Action getExportLogAction() {
		return getDto().getExportLogAction();
	}

	@Override
	public Action getWebAppLogAction() {
		return getDto().getWebAppLogAction();
	}

	@Override
	public void setExportLogAction(Action action) {
		getDto().setExportLogAction(action);
	}

	@Override
	public void setWebAppLogAction(Action action) {
		getDto().setWebAppLogAction(action);
	}

}
