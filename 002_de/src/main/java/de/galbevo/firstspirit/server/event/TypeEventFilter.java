package de.galbevo.firstspirit.server.event;

import java.io.Serializable;

/**
 * This filter accepts all events of one type.
 */
public class TypeEventFilter<T extends Event> implements EventFilter<T>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Only the type is compared; acceptEvent looks at nothing else.
     */
    private final Event.EventType _type;

    /**
     * Creates a new filter for the given event type.
     *
     * @param type the event type to filter on
     */
    public TypeEventFilter(Event.EventType type) {
        _type = type;
    }

    /**
     * {@inheritDoc}
     *
     * @see Event#getType()
     * @see #TypeEventFilter(Event.EventType)
     */
    @Override
    public Event.EventType getType() {
        return _type;
    }

    /**
     * The filter accepts all events of the given type.
     * <p>
     * Most subclasses should implement a more restrictive rule by creating a specific {@link EventFilter}.
     */
    @Override
    public boolean acceptEvent(Event event) {
        // Selection by type happens through getType, so every event offered to this filter is
        // accepted.
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + _type + ']';
    }
}
