/*
 * Event carrying an Application. Because getType returns this class's TYPE, only handlers
 * registered with ApplicationStoppedEvent.TYPE are called when it is fired.
 */
package de.galbevo.firstspirit.launcher.event.application;

import de.galbevo.firstspirit.launcher.Application;
import de.galbevo.firstspirit.launcher.event.EventType;

import org.jetbrains.annotations.NotNull;

public class ApplicationStoppedEvent extends ApplicationEvent {
    public static final EventType<ApplicationStoppedEvent> TYPE = new EventType<ApplicationStoppedEvent>() {};
    public ApplicationStoppedEvent(@NotNull Application application) {
        super(application);
    }

    @Override
    @NotNull
    public EventType<?> getType() {
        return TYPE;
    }
}
