package de.galbevo.firstspirit.launcher.event;

/**
 * Describe an event type. The implementation must be final.
 *
 * @param <T> The specific {@link Event} type this event type describes.
 */
@SuppressWarnings("unused")
public abstract class EventType<T extends Event> {
    /**
     * The constructor must be protected!
     */
    protected EventType() {}
}
