package de.galbevo.firstspirit.launcher.event.hover;

import de.galbevo.firstspirit.launcher.event.Event;
import de.galbevo.firstspirit.launcher.event.EventType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This event describes the hover state of the mouse.
 */
public class HoverEvent implements Event {

    /**
     * Single type for all hover changes. Every hover handler receives every hover event and
     * filters by component itself.
     */
    public static final EventType<HoverEvent> TYPE = new EventType<HoverEvent>() {};

    private final Object _source;
    private final Object _hoveredComponent;

    /**
     * A null hoveredComponent means nothing is hovered, which ends the hover on every listening
     * handler.
     */
    public HoverEvent(@NotNull Object source, @Nullable Object hoveredComponent) {
        _source = source;
        _hoveredComponent = hoveredComponent;
    }

    /**
     * Returns the source object that generated this event.
     *
     * @return The source object of the event.
     */
    @NotNull
    public Object getSource() {
        return _source;
    }

    /**
     * If any component is hovered at this moment of event creation it is returned here.
     *
     * @return The hovered component or null if none are hovered.
     */
    @Nullable
    public Object getHoveredComponent() {
        return _hoveredComponent;
    }

    @NotNull
    @Override
    public EventType<?> getType() {
        return TYPE;
    }
}
