package de.galbevo.firstspirit.server.event;

import java.io.Serializable;

/**
 * Filter for <tt>ScheduleEntryControlEvent</tt>s. It accepts events
 * for one specified entry control id.
 *
 */
public class ScheduleEntryControlEventFilter implements EventFilter<ScheduleEntryControlEvent>,Serializable {

	private static final long serialVersionUID = 1L;

	private long _entryControlId;

	/**
	 * Constructor of class <tt>ScheduleEntryControlEventFilter</tt>.
	 *
	 * @param entryControlId id of the entry control whose events
	 * shall be filtered by this filter
	 */
	public ScheduleEntryControlEventFilter(long entryControlId) {
		_entryControlId = entryControlId;
	}

	@Override
	public boolean acceptEvent(ScheduleEntryControlEvent event) {
		// Only one exact entry control id is accepted; there is no wildcard value.
		return _entryControlId == event.getEntryControlId();
	}

	@Override
	public Event.EventType getType() {
		// Schedule events are routed by this type before acceptEvent is called.
		return Event.EventType.SCHEDULE;
	}
}
