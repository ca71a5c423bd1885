package de.galbevo.firstspirit.launcher.event;

import org.jetbrains.annotations.NotNull;

/**
 * Describes and abstract event handler that must handle an specific event.
 *
 * @see EventManager
 * @see Event
 * @param <E> The specific event type.
 */
public interface EventHandler<E extends Event> {
    /**
     * Gets called when a event occurs.
     *
     * @param event The event.
     */
    void onEvent(@NotNull E event);
}
