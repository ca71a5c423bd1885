/*
 * Registers wrapper handlers that reach their target only through a weak reference, so the
 * registration alone does not keep that target reachable. After the target is collected, the next
 * event removes the wrapper instead of delivering the event.
 */
package de.galbevo.firstspirit.launcher.event;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;

public class WeakEventHandling {
    public static <E extends Event> void withWeakHandler(@NotNull EventManager events, @NotNull EventType<E> type, @NotNull EventHandler<E> handler) {
        // The caller must hold a strong reference to handler elsewhere; a handler referenced only
        // here can be collected at any time and then stops receiving events.
        WeakReference<EventHandler<E>> weakReference = new WeakReference<>(handler);
        EventHandler<E> eventHandler = new EventHandler<E>() {
            @Override
            public void onEvent(@NotNull E event) {
                EventHandler<E> referent = weakReference.get();
                if (referent != null) {
                    referent.onEvent(event);
                } else {
                    events.removeEventHandler(type, this);
                }
            }
        };
        events.addEventHandler(type, eventHandler);
    }

    /**
     * Here the wrapper holds handler strongly and only referent weakly, so delivery stops once
     * referent is collected.
     */
    public static <E extends Event> void withWeakReferent(@NotNull EventManager events, @NotNull EventType<E> type, @NotNull EventHandler<E> handler, @NotNull Object referent) {
        WeakReference<Object> weakReference = new WeakReference<>(referent);
        EventHandler<E> eventHandler = new EventHandler<E>() {
            @Override
            public void onEvent(@NotNull E event) {
                Object referent = weakReference.get();
                if (referent != null) {
                    handler.onEvent(event);
                } else {
                    events.removeEventHandler(type, this);
                }
            }
        };
        events.addEventHandler(type, eventHandler);
    }
}
