/*
 * Base toggle button, transparent and borderless, that paints its icon centred with an opacity
 * that depends on its state. A selected button is drawn at full opacity, using the selected icon
 * if one is set. A hovered button is drawn at 0.85 and any other at 0.5. Hover state comes from a
 * HoverEventHandler subscribed to the event manager's HoverEvents. Subclasses add size, tooltip
 * and click behaviour.
 */
package de.galbevo.firstspirit.launcher.ui.buttons;

import de.galbevo.firstspirit.launcher.event.EventManager;
import de.galbevo.firstspirit.launcher.event.WeakEventHandling;
import de.galbevo.firstspirit.launcher.event.hover.HoverEvent;
import de.galbevo.firstspirit.launcher.event.hover.HoverEventHandler;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.JToolTip;

import org.jetbrains.annotations.NotNull;

/**
 * A generic toggle button whose icon is drawn faded unless it is hovered or selected.
 */
public class HoverableToggleButton extends JToggleButton {

    private static final long serialVersionUID = 1L;

    private final HoverEventHandler _hoverEventHandler;


    public HoverableToggleButton(@NotNull final EventManager eventManager, @NotNull final Icon icon) {
        super(icon);

        setBorder(BorderFactory.createEmptyBorder());
        setContentAreaFilled(false);

        // The handler only triggers repaints; paintComponent asks it whether the button is
        // currently hovered.
        _hoverEventHandler = new HoverEventHandler(this) {
            @Override
            public void onHoverBegin() {
                UIUtils.revalidateAndRepaint(getComponent());
            }

            @Override
            public void onHoverEnd() {
                UIUtils.revalidateAndRepaint(getComponent());
            }
        };
        WeakEventHandling.withWeakReferent(eventManager, HoverEvent.TYPE, _hoverEventHandler, this);

        UIUtils.createHoverListener(eventManager, this);
    }


    @Override
    public JToolTip createToolTip() {
        return UIUtils.updateToolTip(super.createToolTip());
    }


    @Override
    protected void paintComponent(final Graphics g) {
        if (isSelected()) {
            final Icon icon = getSelectedIcon() != null ? getSelectedIcon() : getIcon();
            // Centres the icon with integer halves, for example a 22x22 button with a 10x9 icon: x
            // = 11 - 5 = 6, y = 11 - 4 = 7.
            icon.paintIcon(this, g, getWidth() / 2 - icon.getIconWidth() / 2, getHeight() / 2 - icon.getIconHeight() / 2);
        } else {
            final Icon icon = getIcon();
            final Graphics2D graphics2D = (Graphics2D)g;
            if (_hoverEventHandler.isHovered()) // if this button is hovered
                graphics2D.setComposite(AlphaComposite.SrcAtop.derive(0.85f));
            else
                graphics2D.setComposite(AlphaComposite.SrcAtop.derive(0.5f));
            icon.paintIcon(this, g, getWidth() / 2 - icon.getIconWidth() / 2, getHeight() / 2 - icon.getIconHeight() / 2);

            // Restores the default opacity so later painting with the same Graphics is not faded.
            graphics2D.setComposite(AlphaComposite.SrcAtop);
        }
    }
}
