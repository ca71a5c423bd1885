/*
 * Pairs an event type with optional data; equality and hash both derive from type and data, so
 * equal events match as map keys.
 */
package de.galbevo.common.base.control;

public class DefaultActionEvent implements ActionEvent {

    private final Object _data;
    private final ActionEventType _type;

    public DefaultActionEvent(ActionEventType type) {

        this(type, null);
    }

    public DefaultActionEvent(ActionEventType type, Object data) {

        _type = type;
        _data = data;
    }

    public ActionEventType getType() {

        return _type;
    }

    public Object getData() {

        return _data;
    }

    /**
     * Another DefaultActionEvent is compared by type and data; any other object falls back to
     * Object identity.
     */
    public boolean equals(Object obj) {

        if (obj instanceof DefaultActionEvent) {
            return equals((DefaultActionEvent) obj);
        }
        return super.equals(obj);
    }

    public boolean equals(DefaultActionEvent obj) {

        // Null data equals only null data, and a non-null type is assumed on this side.
        if (_data != null) {
            return _type.equals(obj.getType()) && _data.equals(obj.getData());
        }
        return _type.equals(obj.getType()) && obj.getData() == null;
    }

    public int hashCode() {

        // Example: a type with hash 10 and null data gives 'p' (112) + 10 + 0 = 122.
        return 'p' + _type.hashCode() + (_data != null ? _data.hashCode() : 0);
    }

    public String toString() {

        return "ActionEvent[" + _type + ',' + _data + "]@" + hashCode();
    }
}
