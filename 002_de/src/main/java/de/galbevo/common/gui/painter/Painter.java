package de.galbevo.common.gui.painter;

import java.awt.Graphics2D;

/**
 * Implementations paint into a vertical band starting at y with the given width and height.
 */
@FunctionalInterface
public interface Painter<T> {

    /**
     * Paints the represented object.
     * @param graphics the graphics to use
     * @param objectToPaint the object to paint
     * @param y the top y coordinate
     * @param width the allowed width
     * @param height the allowed height
     */
    void paint(Graphics2D graphics, T objectToPaint, int y, int width, int height);
}
