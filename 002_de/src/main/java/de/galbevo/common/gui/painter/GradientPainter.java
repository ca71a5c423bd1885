package de.galbevo.common.gui.painter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * A Painter that fills the object with a vertical gradiant from top to bottom.
 *
 * @param <T> the type that is painted.
 */
public class GradientPainter<T extends JComponent> implements Painter<T> {

    // Members

    private final Color _topColor;
    private final Color _bottomColor;
    /**
     * Cached gradient, reused across paints while the top y coordinate and the height stay the same.
     */
    private GradientPaint _paint;

    // Constructors

    /**
     * Constructs the gradient painter with the specified top/bottom colors
     * @param topColor the color to use at the top
     * @param bottomColor the color to use at the bottom
     */
    public GradientPainter(final Color topColor, final Color bottomColor) {
        _topColor = topColor;
        _bottomColor = bottomColor;
    }

    // Overridden methods

    /**
     * Paints the {@code objectToPaint} using the gradient from {@code topColor} to {@code bottomColor}.
     * @param g the graphics to use
     * @param component the component to paint
     * @param y the top y coordinate
     * @param width the allowed width
     * @param height the allowed height
     */
    @Override
    public void paint(final Graphics2D g, final T component, final int y, final int width, final int height) {
        // The cache is keyed on the gradient start and end points, so a changed y or height
        // creates a new gradient.
        if (_paint == null || _paint.getPoint1().getY() != y || _paint.getPoint2().getY() != y + height) {
            // The gradient runs from y to y + height.
            _paint = new GradientPaint(0, y, _topColor, 0, y + height, _bottomColor);
        }
        g.setPaint(_paint);
        // The fill starts at x = 0 regardless of the component.
        final Shape rect = new Rectangle2D.Double(0, y, width, height);
        g.fill(rect);
    }
}
