package de.galbevo.firstspirit.ui.common.swing;

import de.galbevo.firstspirit.ui.common.popup.Popup;
import de.galbevo.firstspirit.ui.common.popup.PopupImpl;

import java.awt.Point;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.event.PopupMenuListener;

/**
 * Default implementation of ExecutionContext.
 */
public class ExecutionContextImpl implements ExecutionContext {
    private final JComponent _invoker;
    private final int _x;
    private final int _y;
    private final int _hAlignment;
    private final int _vAlignment;
    private final EventObject _eventObject;
    private final Point _eventLocation;
    /**
     * Not final, so a listener set after construction still applies to popups created later.
     */
    private PopupMenuListener _popupMenuListener;

    /**
     * Creates a new instance.
     *
     * @param invoker        The {@code JComponent} that acts as invoker of an event.
     * @param x              The x coordinate of the {@code Popup}.
     * @param y              The y coordinate of the {@code Popup}.
     * @param hAlignment     The horizontal alignment.
     * @param vAlignment     The vertical alignment.
     * @param eventObject    The event object.
     */
    public ExecutionContextImpl(
            final JComponent invoker,
            final int x,
            final int y,
            final int hAlignment,
            final int vAlignment,
            final EventObject eventObject) {
        _invoker = invoker;
        _x = x;
        _y = y;
        // The event location is the popup anchor, not the mouse position of the event.
        _eventLocation = new Point(x, y);
        _hAlignment = hAlignment;
        _vAlignment = vAlignment;
        _eventObject = eventObject;
    }

    /**
     * Sets the {@code PopupMenuListener} to use for popups that will be created within this context.
     * Pass {@code null} to disable the {@code PopupMenuListener}.
     *
     * @param popupMenuListener The listener to use.
     */
    public void setPopupMenuListener(final PopupMenuListener popupMenuListener) {
        _popupMenuListener = popupMenuListener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Popup createPopup() {
        // The listener, if set, is added to each new popup; changing it later does not touch
        // popups already made.
        final PopupImpl popup = new PopupImpl(_invoker, _x, _y, _hAlignment, _vAlignment);

        if (_popupMenuListener != null) {
            popup.addPopupMenuListener(_popupMenuListener);
        }

        return popup;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EventObject getEventObject() {
        return _eventObject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Point getEventLocation() {
        // Returns the same Point instance on every call, so a caller that changes it changes later
        // results.
        return _eventLocation;
    }
}
