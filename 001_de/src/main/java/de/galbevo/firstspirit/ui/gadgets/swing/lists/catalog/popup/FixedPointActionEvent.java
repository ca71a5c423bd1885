/*
 * ActionEvent that copies the source, id, command, timestamp and modifiers of another event and
 * adds a Point, which a receiving action can read through getPoint.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.popup;

import java.awt.Point;
import java.awt.event.ActionEvent;

public class FixedPointActionEvent extends ActionEvent {

    private static final long serialVersionUID = 1L;

    private final Point _point;

    public FixedPointActionEvent(final ActionEvent baseEvent, final Point point) {
        super(baseEvent.getSource(), baseEvent.getID(), baseEvent.getActionCommand(), baseEvent.getWhen(), baseEvent
                .getModifiers());
        _point = point;
    }

    public Point getPoint() {
        return _point;
    }

}
