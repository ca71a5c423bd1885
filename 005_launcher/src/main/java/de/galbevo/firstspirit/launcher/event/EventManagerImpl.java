/*
 * Keeps a map from event type to a list of handlers and passes each fired event to the handlers
 * registered under its type. It then forwards the event to every attached manager. A handler that
 * throws is logged, and the handlers after it still run.
 */
package de.galbevo.firstspirit.launcher.event;

import de.galbevo.firstspirit.launcher.logging.Logging;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public class EventManagerImpl implements EventManager {
    private final List<EventManager> _attached = new CopyOnWriteArrayList<>();
    /**
     * Keys are matched by EventType identity, because EventType does not override equals, so each
     * event class's single TYPE instance acts as the key.
     */
    private final Map<EventType<?>, List<EventHandler<?>>> _handler = new ConcurrentHashMap<>();

    @Override
    public <E extends Event> void addEventHandler(@NotNull EventType<E> type, @NotNull EventHandler<E> handler) {
        // putIfAbsent keeps any existing list, so a second registration for a type appends to it;
        // the same handler added twice is called twice per event.
        _handler.putIfAbsent(type, new CopyOnWriteArrayList<>());
        _handler.get(type).add(handler);
    }

    @Override
    public <E extends Event> void removeEventHandler(@NotNull EventType<E> type, @NotNull EventHandler<E> handler) {
        final List<EventHandler<?>> handlers = _handler.get(type);
        if (handlers != null) {
            handlers.remove(handler);
        }
    }

    @Override
    public <E extends Event> void fireEvent(@NotNull E event) {
        final List<EventHandler<?>> handlers = _handler.get(event.getType());
        if (handlers != null) {
            // A copy-on-write list iterates over a snapshot, so a handler that removes itself
            // during dispatch, as the weak wrappers do, does not disturb this loop.
            handlers.forEach(handler -> {
                try {
                    //noinspection unchecked
                    ((EventHandler<E>) handler).onEvent(event);
                } catch (Throwable e) {
                    Logging.error("Event handling failed for event " + event, e, EventManagerImpl.class);
                }
            });
        }
        // Attached managers get every event after the local handlers, even when no local handler
        // is registered for its type.
        _attached.forEach(attached -> attached.fireEvent(event));
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    <E extends Event> int getEventHandlerCount(@NotNull EventType<E> type) {
        final List<EventHandler<?>> handlers = _handler.get(type);
        return handlers != null ? handlers.size() : 0;
    }

    public void attachEventsTo(@NotNull EventManager manager) {
        _attached.add(manager);
    }
}
