/*
 * An event that wraps one ServerDTO to be updated. The reference passed to the constructor is kept
 * unchanged and returned by getServerDTO. getType always answers with the single static TYPE
 * below.
 */
package de.galbevo.firstspirit.launcher.event.server;

import de.galbevo.firstspirit.launcher.ServerDTO;
import de.galbevo.firstspirit.launcher.event.Event;
import de.galbevo.firstspirit.launcher.event.EventType;

import org.jetbrains.annotations.NotNull;

/**
 * This class {@code UpdateServerDTOEvent} holds the data for a @{link UpdateServerDTOEvent}.
 *
 * @see ServerDTO
 * @see EventType
 */
public class UpdateServerDTOEvent implements Event {

    /**
     * An empty anonymous subclass that makes a separate EventType for this class. Every instance
     * returns this shared object from getType.
     */
    public static final EventType<UpdateServerDTOEvent> TYPE = new EventType<UpdateServerDTOEvent>() {
    };

    private final ServerDTO _serverDTO;

    public UpdateServerDTOEvent(@NotNull final ServerDTO serverDTO) {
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
