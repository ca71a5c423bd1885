/*
 * Schedule-type event that records the id of one schedule entry control and the run state reported
 * for it; ScheduleEntryControlEventFilter matches events on that id alone.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.access.schedule.RunState;

/**
 * Implementation class for <tt>ScheduleEntryControlEvent</tt>.
 *
 */
public class ScheduleEntryControlEventImpl extends EventImpl implements ScheduleEntryControlEvent {

	private long _entryControlId;
	private RunState _runState;

	public ScheduleEntryControlEventImpl(final long entryControlId, final RunState runState) {
		super(EventType.SCHEDULE);
		_entryControlId = entryControlId;
		_runState = runState;
	}

	@Override
	public long getEntryControlId() {
		return _entryControlId;
	}

	@Override
	public RunState getState() {
		return _runState;
	}

}
