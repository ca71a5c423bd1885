package de.galbevo.firstspirit.launcher.event.model;

import de.galbevo.firstspirit.launcher.Model;
import de.galbevo.firstspirit.launcher.event.Event;
import de.galbevo.firstspirit.launcher.event.EventType;

import org.jetbrains.annotations.NotNull;

/**
 * This class {@code ModelDataAddedEvent} holds the data for a @{link ModelDataAddedEvent}, firing when data is added to a @{link Model}.
 *
 * @see Model
 * @see EventType
 */
public class ModelDataAddedEvent implements Event {

    /**
     * Each event class gets its own anonymous subclass, so the TYPE instance is unique and serves
     * as the key listeners use to match this event.
     */
    public static final EventType<ModelDataAddedEvent> TYPE = new EventType<ModelDataAddedEvent>() {
    };

    private final Model<?> _source;
    /**
     * Position in the source model at which the element was added.
     */
    private final int _index;
    private final Object _element;

    public ModelDataAddedEvent(@NotNull final Model<?> source, final int index, @NotNull final Object element) {
        _source = source;
        _index = index;
        _element = element;
    }

    @NotNull
    public Model<?> getSource() {
        return _source;
    }

    public int getIndex() {
        return _index;
    }

    /**
     * The cast is unchecked; a caller that asks for the wrong type gets a ClassCastException at
     * its own assignment, not here.
     */
    @NotNull
    public <O> O getElement() {
        //noinspection unchecked
        return (O) _element;
    }

    @Override
    @NotNull
    public EventType<?> getType() {
        return TYPE;
    }
}
