/*
 * An event that carries the name of the selected view as a non-null string. getViewName returns
 * the name unchanged, and getType reports the class-wide TYPE.
 */
package de.galbevo.firstspirit.launcher.event.view;

import de.galbevo.firstspirit.launcher.event.Event;
import de.galbevo.firstspirit.launcher.event.EventType;

import org.jetbrains.annotations.NotNull;

/**
 * This class {@code ViewSelectionEvent} carries the name of the selected view.
 *
 * @see EventType
 */
public class ViewSelectionEvent implements Event {

    /**
     * Every ViewSelectionEvent returns this same EventType object from getType.
     */
    public static final EventType<ViewSelectionEvent> TYPE = new EventType<ViewSelectionEvent>() {
    };

    private final String _viewName;

    public ViewSelectionEvent(@NotNull final String viewName) {
        _viewName = viewName;
    }

    @NotNull
    public String getViewName() {
        return _viewName;
    }

    @Override
    @NotNull
    public EventType<?> getType() {
        return TYPE;
    }
}
