package de.galbevo.firstspirit.ui.common.swing;

import de.galbevo.firstspirit.ui.common.popup.Popup;

import java.awt.Point;
import java.util.EventObject;

/**
 * Encapsulates the context of an executed action, i.e. the triggering event, its location and a way to create popups.
 */
public interface ExecutionContext {
    /**
     * Each call returns a new popup anchored at the event location.
     */
    public Popup createPopup();

    public EventObject getEventObject();

    public Point getEventLocation();
}
