/*
 * Holds the values resolved by FocusAreaBuilderImpl.create() and returns them as given. Bounds are
 * the same Rectangle instance handed to the builder. Orientation is null when none was set or the
 * bounds had zero size for a point.
 */
package de.galbevo.firstspirit.webedit.plugin.focus;

import java.awt.Rectangle;
import java.awt.geom.Point2D;

class FocusAreaImpl implements FocusArea {
    private final String _title;
    private final Rectangle _bounds;
    private final Point2D.Double _orientation;

    FocusAreaImpl(final String title, final Rectangle bounds, final Point2D.Double orientation) {
        this._title = title;
        this._bounds = bounds;
        this._orientation = orientation;
    }

    @Override
    public String getTitle() {
        return _title;
    }

    @Override
    public Rectangle getBounds() {
        return _bounds;
    }

    @Override
    public Point2D.Double getOrientation() {
        return _orientation;
    }
}
