/*
 * Wraps a server update schedule task DTO and exposes its three boolean flags, for module updates,
 * notify-only and release updates; each getter and setter delegates straight to the DTO returned
 * by getDto(), so the DTO holds the only copy of these values.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.schedule.ServerUpdateTask;
import de.galbevo.firstspirit.server.scheduler.ServerUpdateTaskDTO;

/**
 * Manages the parameters of a {@link de.galbevo.firstspirit.server.scheduler.ServerUpdateTaskDTO}.
 *
 */
public class ServerUpdateTaskImpl extends ScheduleTaskImpl<ServerUpdateTaskDTO> implements ServerUpdateTask
{
	public ServerUpdateTaskImpl(ScheduleEntryImpl scheduleEntry, ServerUpdateTaskDTO dto)
	{
		super(scheduleEntry, dto, null);
	}

	@Override
	public boolean getUpdateModules()
	{
		return getDto().getUpdateModules();
	}

	@Override
	public void setUpdateModules(boolean updateModules)
	{
		// Writes directly into the DTO, with no writability assertion and no modification mark on
		// the schedule entry.
		getDto().setUpdateModules(updateModules);
	}

	@Override
	public boolean getNotifyOnly()
	{
		return getDto().getNotifyOnly();
	}

	@Override
	public void setNotifyOnly(boolean notifyOnly)
	{
		getDto().setNotifyOnly(notifyOnly);
	}

	@Override
	public boolean getUpdateRelease()
	{
		return getDto().getUpdateRelease();
	}

	@Override
	public void setUpdateRelease(boolean updateRelease)
	{
		getDto().setUpdateRelease(updateRelease);
	}
}
