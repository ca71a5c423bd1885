/*
 * An event that carries the Configuration used to update the servers. The constructor stores the
 * reference as given, and getConfiguration returns the same object. getType reports the class-wide
 * TYPE, so each instance identifies itself identically.
 */
package de.galbevo.firstspirit.launcher.event.server;

import de.galbevo.firstspirit.launcher.config.Configuration;
import de.galbevo.firstspirit.launcher.event.Event;
import de.galbevo.firstspirit.launcher.event.EventType;

import org.jetbrains.annotations.NotNull;

/**
 * This class {@code  UpdateServerEvent} carries the configuration used to update the servers.
 *
 * @see Configuration
 */

public class UpdateServerEvent implements Event {

    /**
     * The anonymous subclass gives this event its own EventType object, shared by all of its
     * instances.
     */
    public static final EventType<UpdateServerEvent> TYPE = new EventType<UpdateServerEvent>() {
    };

    private final Configuration _configuration;

    public UpdateServerEvent(@NotNull final Configuration configuration) {
        _configuration = configuration;
    }

    @NotNull
    public Configuration getConfiguration() {
        return _configuration;
    }

    @Override
    @NotNull
    public EventType<?> getType() {
        return TYPE;
    }
}
