/*
 * A 30x46 view button painted like its base class. When selected, it also draws a 7x16 marker icon
 * turned a quarter turn around the button's centre.
 */
package de.galbevo.firstspirit.launcher.ui.buttons;

import de.galbevo.firstspirit.launcher.event.EventManager;
import de.galbevo.firstspirit.launcher.ui.icons.UIIcon;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.BorderFactory;
import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * A button representing a view; when selected, an additional rotated marker icon is drawn.
 */
public class ViewButton extends HoverableToggleButton {

    private static final long serialVersionUID = 1L;
    private static final Dimension SIZE = new Dimension(30, 46);
    /**
     * Shared by all instances and created once when the class loads.
     */
    private static final Icon ICON = UIIcon.UI_VIEWS_ACTIVE.getIcon(new Dimension(7, 16));


    public ViewButton(@NotNull final EventManager eventManager, @NotNull final Icon icon) {
        super(eventManager, icon);
        setBorder(BorderFactory.createEmptyBorder());
        UIUtils.overrideSize(this, SIZE);
    }


    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);

        if (isSelected()) {
            final Graphics2D graphics2D = (Graphics2D) g;

            // store current transformation
            final AffineTransform previousTransform = graphics2D.getTransform();

            // create new transform
            final AffineTransform transform = new AffineTransform();
            // Rotates 90 degrees around the centre (15, 23); with screen y pointing down, this
            // turns clockwise on screen.
            transform.rotate(Math.PI / 2.0, getWidth() / 2.0f, getHeight() / 2.0f);
            // For 30x46 this gives (30 - 46) / 2 = -8.
            final double offset = (getWidth() - getHeight()) / 2.0f;

            // apply new transform
            graphics2D.transform(transform);

            // In the rotated frame the marker is drawn at (-8, 15 + (-8) / 4) = (-8, 13);
            // getWidth() / 2 is integer division.
            ICON.paintIcon(this, g, (int) offset, (int) (getWidth() / 2 + offset / 4.0));

            // restore previous transform
            graphics2D.setTransform(previousTransform);
        }
    }
}
