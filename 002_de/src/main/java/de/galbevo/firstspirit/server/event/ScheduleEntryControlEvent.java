package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.access.schedule.RunState;

/**
 * Event object used to notify listeners about schedule entry state changes.
 *
 */
public interface ScheduleEntryControlEvent extends Event {

	/**
	 * Returns the id of the schedule entry control represented by this state change event.
	 *
	 * @return the entryControlId
	 */
	long getEntryControlId();

	/**
	 * Returns the new state of the schedule entry control represented by this state
	 * change event.
	 *
	 * @return the current schedule entry control state
	 */
	RunState getState();
}
