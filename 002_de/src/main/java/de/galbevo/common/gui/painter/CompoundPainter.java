package de.galbevo.common.gui.painter;

import java.awt.Graphics2D;
import java.util.Arrays;

/**
 * A CompoundPainter paints multiple painters into the same rectangular area.
 *
 * @param <T> the type that is painted.
 */
public class CompoundPainter<T> implements Painter<T> {

    // Members

    private final Painter<T>[] _painters;

    // Constructors

    /**
     * Constructs the compound painter with the specified painters array.
     * @param painters the painters
     */
    @SafeVarargs
    public CompoundPainter(final Painter<T>... painters) {
        // The varargs array is cloned, so later changes to the caller's array do not alter the
        // painter list.
        _painters = painters.clone();
    }

    // Overridden methods

    /**
     * Paints the {@code objectToPaint} using all inner painters.
     * @param graphics the graphics to use
     * @param objectToPaint the object to paint
     * @param y the top y coordinate
     * @param width the allowed width
     * @param height the allowed height
     */
    @Override
    public void paint(Graphics2D graphics, T objectToPaint, final int y, int width, int height) {
        for (final Painter<T> painter : _painters) {
            // Each painter gets its own copy of the graphics, so paint, transform or clip changes
            // by one painter do not leak into the next one or back to the caller.
            final Graphics2D graphicsCopy = (Graphics2D) graphics.create();
            painter.paint(graphicsCopy, objectToPaint, y, width, height);
            // The copy is disposed only when paint returns normally; if a painter throws, this
            // copy is not disposed.
            graphicsCopy.dispose();
        }
    }

    /**
     * Gives a String representation of this CompoundPainter.
     * @return a String representation of this CompoundPainter
     */
    @Override
    // CHECKSTYLE:OFF
    public String toString() {
        // A null array prints as "null"; otherwise the painters are listed in paint order.
        return "CompoundPainter{"
                + "_painters=" + (_painters == null ? null : Arrays.asList(_painters))
                + '}';
    }
    // CHECKSTYLE:ON
}
