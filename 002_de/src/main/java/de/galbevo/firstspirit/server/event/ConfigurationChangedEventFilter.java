/*
 * Reports SERVER as its type, and acceptEvent compares the event's operation by identity against
 * CONFIGURATION_CHANGED, rejecting every other server operation.
 */
package de.galbevo.firstspirit.server.event;

/**
 * {@link EventFilter} for {@link ServerEvent.Operation#CONFIGURATION_CHANGED} events.
 */
public class ConfigurationChangedEventFilter implements EventFilter<ServerEvent> {

	private static final long serialVersionUID = 1L;

	@Override
	public Event.EventType getType() {
		return Event.EventType.SERVER;
	}

	@Override
	public boolean acceptEvent(ServerEvent event) {
		// Enum constants are singletons, so == is a correct comparison here.
		return event.getOperation() == ServerEvent.Operation.CONFIGURATION_CHANGED;
	}

}
