/*
 * Event carrying an ApplicationDTO, delivered only to handlers registered under TYPE. The DTO is
 * stored as given and returned unchanged by getApplicationDTO.
 */
package de.galbevo.firstspirit.launcher.event.application;

import de.galbevo.firstspirit.launcher.ApplicationDTO;
import de.galbevo.firstspirit.launcher.event.Event;
import de.galbevo.firstspirit.launcher.event.EventType;

import org.jetbrains.annotations.NotNull;

public class WebClientStartedEvent implements Event {
    /**
     * An empty anonymous subclass is needed because EventType cannot be instantiated directly.
     */
    public final static EventType<WebClientStartedEvent> TYPE = new EventType<WebClientStartedEvent>() {
    };
    private final ApplicationDTO _applicationDTO;

    public WebClientStartedEvent(@NotNull ApplicationDTO applicationDTO) {
        this._applicationDTO = applicationDTO;
    }

    @NotNull
    public ApplicationDTO getApplicationDTO() {
        return _applicationDTO;
    }

    @NotNull
    @Override
    public EventType<?> getType() {
        return TYPE;
    }
}
