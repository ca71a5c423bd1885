package de.galbevo.firstspirit.launcher.event.model;

import de.galbevo.firstspirit.launcher.Model;
import de.galbevo.firstspirit.launcher.event.Event;
import de.galbevo.firstspirit.launcher.event.EventType;

import org.jetbrains.annotations.NotNull;

/**
 * This class {@code ModelDataRemovedEvent} holds the data for a @{link ModelDataRemovedEvent}, firing when data is removed from a @{link Model}.
 *
 * @see Model
 * @see EventType
 */
public class ModelDataRemovedEvent implements Event {

    /**
     * A separate anonymous subclass gives this event a TYPE instance distinct from every other
     * event, including the added event.
     */
    public static final EventType<ModelDataRemovedEvent> TYPE = new EventType<ModelDataRemovedEvent>() {
    };

    private final Model<?> _source;
    private final int _index;
    /**
     * The element is no longer in the model, so this reference may be the only way listeners still
     * reach it.
     */
    private Object _element;

    /**
     * Create a {@code ModelDataRemovedEvent}
     *
     * @param source  the source model.
     * @param index   the index of the removed data.
     * @param element the data that got removed.
     */
    public ModelDataRemovedEvent(@NotNull final Model<?> source, final int index, @NotNull final Object element) {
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
     * Unchecked cast; a wrong target type only fails where the caller assigns the result.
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
