/*
 * An event that carries two plugin lists, primary and secondary. The constructor keeps both
 * references exactly as passed and the getters return them unchanged, so a receiver sees the same
 * list objects the sender built. getType always returns the class-wide TYPE.
 */
package de.galbevo.firstspirit.launcher.event.plugin;

import de.galbevo.firstspirit.launcher.config.Plugin;
import de.galbevo.firstspirit.launcher.event.Event;
import de.galbevo.firstspirit.launcher.event.EventType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This class {@code UpdatePluginsEvent} holds the primary and secondary plugins.
 *
 * @see Plugin
 * @see EventType
 */
public class UpdatePluginsEvent implements Event {

    /**
     * The empty anonymous subclass gives this event its own EventType object. Every
     * UpdatePluginsEvent reports this same instance from getType.
     */
    public static final EventType<UpdatePluginsEvent> TYPE = new EventType<UpdatePluginsEvent>() {
    };

    private final List<Plugin> _primaryPlugins;
    private final List<Plugin> _secondaryPlugins;

    public UpdatePluginsEvent(@NotNull final List<Plugin> primaryPlugins, @NotNull final List<Plugin> secondaryPlugins) {
        _primaryPlugins = primaryPlugins;
        _secondaryPlugins = secondaryPlugins;
    }

    @NotNull
    public List<Plugin> getPrimaryPlugins() {
        return _primaryPlugins;
    }

    @NotNull
    public List<Plugin> getSecondaryPlugins() {
        return _secondaryPlugins;
    }

    @Override
    @NotNull
    public EventType<?> getType() {
        return TYPE;
    }
}
