/*
 * Server-update task exposing three boolean flags (update modules, notify only, update release)
 * that are read from and written to the effective task DTO.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.ServerUpdateTask;
import de.galbevo.firstspirit.server.scheduler.ServerUpdateTaskDTO;

public class ServerUpdateTaskImpl extends ScheduleTaskImpl<ServerUpdateTaskDTO> implements ServerUpdateTask {

	public ServerUpdateTaskImpl(final ScheduleEntryImpl entry, final ServerUpdateTaskDTO dto) {
		super(entry, dto);
	}

	@Override
	public boolean getUpdateModules() {
		return getDto().getUpdateModules();
	}

	@Override
	public void setUpdateModules(final boolean updateModules) {
		// Each setter checks the change permission, including the reference check, then writes the
		// flag directly, even when the value is unchanged.
		checkChangePermission();

		getDto().setUpdateModules(updateModules);
	}

	@Override
	public boolean getNotifyOnly() {
		return getDto().getNotifyOnly();
	}

	@Override
	public void setNotifyOnly(final boolean notifyOnly) {
		checkChangePermission();

		getDto().setNotifyOnly(notifyOnly);
	}

	@Override
	public boolean getUpdateRelease() {
		return getDto().getUpdateRelease();
	}

	@Override
	public void setUpdateRelease(final boolean updateRelease) {
		checkChangePermission();

		getDto().setUpdateRelease(updateRelease);
	}
}
