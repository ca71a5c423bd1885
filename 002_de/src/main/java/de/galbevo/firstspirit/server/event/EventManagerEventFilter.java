package de.galbevo.firstspirit.server.event;

import java.io.Serializable;

/**
 * A filter used to limit {@link EventManagerEvent}s to a certain type.
 *
 * @see EventManagerEvent
 * @see EventManager
 */
public class EventManagerEventFilter implements EventFilter<EventManagerEvent>, Serializable {

	private static final long serialVersionUID = 0L;

	private final Event.EventType _eventType;


	/**
	 * Constructs an {@link EventManagerEventFilter}.
	 *
	 * @param subscribedEventType
	 *            the type of {@link Event} to accept
	 */
	public EventManagerEventFilter(Event.EventType subscribedEventType) {
		// A null type makes the filter accept only events whose subscribed type is also null.
		_eventType = subscribedEventType;
	}


	@Override
	public boolean acceptEvent(EventManagerEvent event) {
		// Matches on the subscribed type only, so both LISTENER_ADDED and LISTENER_REMOVED pass.
		return event.getSubscribedEventType() == _eventType;
	}

	@Override
	public Event.EventType getType() {
		return Event.EventType.EVENT_MANAGER;
	}

}
