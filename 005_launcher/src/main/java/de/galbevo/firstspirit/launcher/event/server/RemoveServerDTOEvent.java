/*
 * An event that wraps one ServerDTO, marked as the one to remove. The constructor stores the
 * reference as given, and getServerDTO returns that same object. getType reports the class-wide
 * TYPE.
 */
package de.galbevo.firstspirit.launcher.event.server;

import de.galbevo.firstspirit.launcher.ServerDTO;
import de.galbevo.firstspirit.launcher.event.Event;
import de.galbevo.firstspirit.launcher.event.EventType;

import org.jetbrains.annotations.NotNull;

/**
 * This class {@code RemoveServerDTOEvent} holds the data for a @{link RemoveServerDTOEvent}.
 *
 * @see ServerDTO
 * @see EventType
 */
public class RemoveServerDTOEvent implements Event {

    /**
     * An anonymous subclass, so this class owns a distinct EventType. Every instance returns this
     * one object from getType.
     */
    public static final EventType<RemoveServerDTOEvent> TYPE = new EventType<RemoveServerDTOEvent>() {
    };

    private final ServerDTO _serverDTO;

    public RemoveServerDTOEvent(@NotNull final ServerDTO serverDTO) {
        _serverDTO = serverDTO;
    }

    @NotNull
    public ServerDTO getServerDTO() {
        return _serverDTO;
    }

    @Override
    @NotNull
    public EventType<?> getType() {
        return TYPE;
    }
}
