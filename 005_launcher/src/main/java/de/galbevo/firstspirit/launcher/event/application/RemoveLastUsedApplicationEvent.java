/*
 * Event carrying an ApplicationDTO to the handlers registered under TYPE. It does not extend the
 * Application-based event class, so it holds a DTO rather than an Application.
 */
package de.galbevo.firstspirit.launcher.event.application;

import de.galbevo.firstspirit.launcher.ApplicationDTO;
import de.galbevo.firstspirit.launcher.event.Event;
import de.galbevo.firstspirit.launcher.event.EventType;

import org.jetbrains.annotations.NotNull;

public class RemoveLastUsedApplicationEvent implements Event {
    /**
     * EventType is abstract with a protected constructor, so this empty anonymous subclass is how
     * the event gets its own distinct type key.
     */
    public final static EventType<RemoveLastUsedApplicationEvent> TYPE = new EventType<RemoveLastUsedApplicationEvent>() {
    };
    private final ApplicationDTO _applicationDTO;

    public RemoveLastUsedApplicationEvent(@NotNull ApplicationDTO applicationDTO) {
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
