/*
 * Schedule event reporting the run state of one schedule entry control, identified by its id; both
 * values are set once in the constructor.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.access.schedule.RunState;

public class ScheduleEntryControlEventImpl extends EventImpl implements ScheduleEntryControlEvent
{
	private long _entryControlId;
	private RunState _runState;

	public ScheduleEntryControlEventImpl( long entryControlId, RunState runState )
	{
		super( EventType.SCHEDULE, null );
		_entryControlId = entryControlId;
		_runState = runState;
	}

	@Override
	public long getEntryControlId()
	{
		return _entryControlId;
	}

	@Override
	public RunState getState()
	{
		return _runState;
	}
}
