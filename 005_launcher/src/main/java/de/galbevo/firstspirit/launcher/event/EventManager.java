/*
 * Contract for registering and removing handlers per event type, and for dispatching an event to
 * the handlers registered under that type.
 */
package de.galbevo.firstspirit.launcher.event;

import org.jetbrains.annotations.NotNull;

public interface EventManager {
    <E extends Event> void addEventHandler(@NotNull EventType<E> type, @NotNull EventHandler<E> handler);

    <E extends Event> void removeEventHandler(@NotNull EventType<E> type, @NotNull EventHandler<E> handler);

    <E extends Event> void fireEvent(@NotNull E event);
}
