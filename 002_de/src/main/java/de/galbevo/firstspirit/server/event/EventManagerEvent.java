package de.galbevo.firstspirit.server.event;

/**
 * Reflects the operations available on the {@link EventManager}.
 */
public interface EventManagerEvent extends Event {

    /**
     * @return the event type subscribed by the operation
     */
    Event.EventType getSubscribedEventType();

    /**
     * @return the operation that triggered the event
     */
    Operation getOperation();

    /**
     * Enumeration that reflects possible operations on the {@link EventManager}.
     */
    public static enum Operation {
        /**
         * Listener added.
         */
        LISTENER_ADDED,
        /**
         * Listener removed.
         */
        LISTENER_REMOVED
    }

}
