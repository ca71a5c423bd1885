package de.galbevo.firstspirit.server.event;

import java.io.Serializable;

/**
 * An event filter is used to describe events to be accepted for event listener
 * interfaces. The interface defines a method to get the event type to accept
 * and a method to check if the event with the specified parameters is accepted
 * by the filter.
 * 
 * @param <T> the event type to give a hint for which event to accept
 * 
 * @see EventManager
 * @see EventListener
 */
public interface EventFilter<T extends Event> extends Serializable {

    /**
     * @return the event type to accept
     */
    Event.EventType getType();

    /**
     * Method to check if the event is to be accepted by the filter.
     * 
     * @param event the event to check
     * 
     * @return {@code true}, if the event is accepted, {@code false} otherwise.
     */
    boolean acceptEvent(T event);

}
