/*
 * Wraps a Swing input or action event together with the modifier bits read from it at creation,
 * and answers mouse-button and modifier-key queries by masking those stored bits.
 */
package de.galbevo.firstspirit.ui.actions.swing;

import de.galbevo.firstspirit.ui.actions.Event;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.util.EventObject;

/**
 * Swing implementation of the {@link Event}.
 */
public class EventImpl implements Event {
    private final EventObject _eventObject;
    /**
     * Read once at construction. It is 0 when the wrapped event was null, so every button and key
     * query then returns false.
     */
    private final int _modifiers;

    private EventImpl(EventObject eventObject, int modifiers) {
        this._eventObject = eventObject;
        this._modifiers = modifiers;
    }

    public static EventImpl create(InputEvent e) {
        // A null event is accepted and yields modifiers 0 and a null event object.
        return new EventImpl(e, e == null ? 0 : e.getModifiers());
    }

    public static EventImpl create(ActionEvent e) {
        return new EventImpl(e, e == null ? 0 : e.getModifiers());
    }

    public Object getSource() {
        // Returns null rather than failing when the event was null.
        return _eventObject == null ? null : _eventObject.getSource();
    }

    @Override
    public EventObject getEventObject() {
        return _eventObject;
    }

    @Override
    public int getModifiers() {
        return _modifiers;
    }

    // modifier bits follow the legacy AWT masks (button1 = 16, button2/alt = 8, button3/meta = 4, ctrl = 2, shift = 1)
    @Override
    public boolean isMouseEvent() {
        // Any of the bits 16, 8 or 4 counts as a mouse event.
        return isLeftMouseButton() || isMiddleMouseButton() || isRightMouseButton();
    }

    @Override
    public boolean isLeftMouseButton() {
        // Example: modifiers 18 (button1 16 plus ctrl 2) masked with 16 gives 16, so this returns
        // true, and isControlDown is true as well.
        return (_modifiers & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK;
    }

    @Override
    public boolean isMiddleMouseButton() {
        // BUTTON2_MASK and ALT_MASK share the value 8, so this always gives the same answer as
        // isAltDown.
        return (_modifiers & InputEvent.BUTTON2_MASK) == InputEvent.BUTTON2_MASK;
    }

    @Override
    public boolean isRightMouseButton() {
        return (_modifiers & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK;
    }

    @Override
    public boolean isControlDown() {
        return (_modifiers & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK;
    }

    @Override
    public boolean isShiftDown() {
        return (_modifiers & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK;
    }

    @Override
    public boolean isAltDown() {
        return (_modifiers & InputEvent.ALT_MASK) == InputEvent.ALT_MASK;
    }

    @Override
    public boolean isMetaDown() {
        return (_modifiers & InputEvent.META_MASK) == InputEvent.META_MASK;
    }

}
