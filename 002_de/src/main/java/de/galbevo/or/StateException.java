package de.galbevo.or;

import de.galbevo.or.schema.Entity;

public class StateException extends ORException
{
    private static final long serialVersionUID = 0L;

    /**
     * Tells callers why the entity could not be used, for example unknown after findNotNull.
     */
    private final Entity.PersistentState _state;

    public StateException(final Entity.PersistentState state, final String msg) {
        super(msg);
        _state= state;
    }

    /**
     * Return an enum to determine more precisely what the object's state is
     *
     * @return state
     */
    public Entity.PersistentState getState() { return _state; }
}
