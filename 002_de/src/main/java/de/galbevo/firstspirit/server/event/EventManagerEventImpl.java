package de.galbevo.firstspirit.server.event;

/**
 * Event class to notify subscribing listeners about operations on an
 * {@link EventManager}.
 */
public class EventManagerEventImpl extends EventImpl implements EventManagerEvent {

    /**
     * These fields are only set in the constructor, and no serialVersionUID is declared, so the
     * serialized form follows the class's computed default.
     */
    private Event.EventType _subscribedEventType;
    private Operation _operation;

    /**
     * Constructs an event manager event.
     * 
     * @param operation
     *            the operation that triggered this event
     * @param type
     *            the event type
     */
    public EventManagerEventImpl(Operation operation, Event.EventType type) {
        super(EventType.EVENT_MANAGER);
        _operation = operation;
        _subscribedEventType = type;
    }

    @Override
    public Event.EventType getSubscribedEventType() {
        return _subscribedEventType;
    }

    @Override
    public Operation getOperation() {
        return _operation;
    }

    @Override
    public String toString() {
        // Unlike EventImpl, this drops the identity hash and the own type, which is always
        // EVENT_MANAGER.
        return "EventManagerEvent[" + "subscribed event type=" + _subscribedEventType + ", op="
                + _operation + ']';
    }

}
