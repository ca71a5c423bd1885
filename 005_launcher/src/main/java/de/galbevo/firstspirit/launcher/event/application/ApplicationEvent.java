/*
 * Base for events that carry the Application they concern. It is package-private, so only classes
 * in this package extend it, and each subclass supplies its own type.
 */
package de.galbevo.firstspirit.launcher.event.application;

import de.galbevo.firstspirit.launcher.Application;
import de.galbevo.firstspirit.launcher.event.Event;

import org.jetbrains.annotations.NotNull;

abstract class ApplicationEvent implements Event {
    private final Application _application;

    ApplicationEvent(@NotNull Application application) {
        this._application = application;
    }

    @NotNull
    public final Application getApplication() {
        return _application;
    }
}
