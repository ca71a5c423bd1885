package de.galbevo.firstspirit.launcher.event.launcher;

import de.galbevo.firstspirit.launcher.event.Event;
import de.galbevo.firstspirit.launcher.event.EventType;

import org.jetbrains.annotations.NotNull;

/**
 * This event gets fired before the launcher shuts down itself.
 */
public class PrepareShutdownEvent implements Event {
    /**
     * Carries no data, so handlers register with this constant to react before shutdown.
     */
    public static final EventType<PrepareShutdownEvent> TYPE = new EventType<PrepareShutdownEvent>() {};

    @Override
    @NotNull
    public EventType<?> getType() {
        return TYPE;
    }
}
