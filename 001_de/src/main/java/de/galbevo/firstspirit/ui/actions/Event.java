package de.galbevo.firstspirit.ui.actions;

import java.util.EventObject;

/**
 * Abstraction over the trigger of an action, so callers need not depend on the raw Swing event.
 */
public interface Event {

    Object getSource();

    /**
     * Returns the raw {@code EventObject} if this event was caused by a user interaction using Swing.
     *
     * @return the raw {@code EventObject} or {@code null} iff {@code this} event did not origin from Swing
     */
    @Deprecated
    EventObject getEventObject();

    /**
     * Modifier bits of the triggering input; their meaning follows the event source.
     */
    int getModifiers();

    boolean isMouseEvent();

    boolean isLeftMouseButton();

    boolean isMiddleMouseButton();

    boolean isRightMouseButton();

    boolean isControlDown();

    boolean isShiftDown();

    boolean isAltDown();

    boolean isMetaDown();
}
