/*
 * Tracks whether one Swing component is hovered by comparing it by identity with each event's
 * hovered component. It calls onHoverBegin or onHoverEnd only when that state changes.
 */
package de.galbevo.firstspirit.launcher.event.hover;

import de.galbevo.firstspirit.launcher.event.EventHandler;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class HoverEventHandler implements EventHandler<HoverEvent> {
    private final JComponent _component;
    private boolean _hovered;

    protected HoverEventHandler(@NotNull JComponent component) {
        _component = component;
    }

    @NotNull
    protected JComponent getComponent() {
        return _component;
    }

    public final boolean isHovered() {
        return _hovered;
    }

    @Override
    public final void onEvent(@NotNull HoverEvent event) {
        // Repeated events for the same state are ignored, so begin and end alternate. A null
        // hovered component, or any other component, ends a current hover.
        if (event.getHoveredComponent() == _component) {
            if (!isHovered()) {
                _hovered = true;
                onHoverBegin();
            }
        } else if (isHovered()) {
            _hovered = false;
            onHoverEnd();
        }
    }

    public void onHoverBegin() {}

    public void onHoverEnd() {}
}
