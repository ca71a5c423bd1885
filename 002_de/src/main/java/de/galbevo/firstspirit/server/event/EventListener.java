package de.galbevo.firstspirit.server.event;

/**
 * Interface for listening to specific server events.
 * <p>
 * An {@link EventFilter} defines the events accepted for this listener in the
 * particular add listener call.
 * 
 * @see EventManager
 * @see EventFilter
 * 
 * @param <T> the event type that this event listener gets notified about
 */
public interface EventListener<T extends Event> {

    /**
     * Callback method that is notified for any kind of event.
     * 
     * @param event current event
     */
    void onEvent(T event);

}
