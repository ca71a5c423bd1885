package de.galbevo.firstspirit.launcher.event;

import org.jetbrains.annotations.NotNull;

/**
 * All events must implement this interface and provide an event type.
 */
public interface Event {

    /**
     * @return The specific event type.
     */
    @NotNull
    EventType<?> getType();

}
