package de.galbevo.firstspirit.client.gui.tabbing;

/**
 * A naive change event (similar to {@link java.beans.PropertyChangeEvent}) that provides basic information of a property change.
 */
public class TabPropertyChangeEvent {
    private final Object _propertyKey;
    private final Object _propertyValue;

    public TabPropertyChangeEvent(final Object propertyKey, final Object propertyValue) {
        _propertyKey    = propertyKey;
        _propertyValue  = propertyValue;
    }

    public Object getPropertyKey() {
        return _propertyKey;
    }

    public Object getPropertyValue() {
        return _propertyValue;
    }
}
