/*
 * Routes an action event to the unit registered for its type and returns that unit's result, or a
 * fallback that the subclass picks.
 */
package de.galbevo.common.base.control;

import java.util.Collection;
import java.util.HashMap;

public abstract class ActionDispatcher<T> {

    private final HashMap<ActionEventType, Unit<T>> _units = new HashMap<ActionEventType, Unit<T>>();
    private boolean _signalUnhandledTypes;

    public void setSignalUnhandledTypes(boolean signalUnhandledTypes) {

        _signalUnhandledTypes = signalUnhandledTypes;
    }

    /**
     * Units live in a hash map keyed by type, so a second registration for the same type replaces
     * the first.
     */
    public void register(ActionEventType type, Unit<T> unit) {

        _units.put(type, unit);
    }

    protected Collection<ActionEventType> getActionTypes() {

        return _units.keySet();
    }

    protected T onAction(ActionProcess process, ActionEvent event, T fallback) {

        Unit<T> unit = _units.get(event.getType());
        if (unit != null) {
            return unit.onAction(process, event);
        }

        // This is reached only when no unit matched; with signalling off, the caller's fallback is
        // returned instead of an exception.
        if (_signalUnhandledTypes) {
            throw new IllegalArgumentException("unsupported action type = " + event.getType());
        }
        return fallback;
    }

    public interface Unit<T> {

        T onAction(ActionProcess process, ActionEvent event);
    }
}
