/*
 * Collects title, bounds and orientation in mutable fields, and create() turns them into a
 * FocusAreaImpl. The Euler, degree and ratio setters all overwrite the same ratio field, and the
 * last call wins. A point from orientationFromPoint is kept apart and only converted in create(),
 * so bounds may be set after it. If a ratio is present, it takes precedence over the point.
 */
package de.galbevo.firstspirit.webedit.plugin.focus;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

class FocusAreaBuilderImpl implements FocusAreaBuilder {

    private String _title;
    private Rectangle _bounds;
    private Point2D.Double _orientationAsRatio;
    private Point _orientationFromPoint;

    @Override
    public FocusAreaBuilder title(final String title) {
        _title = title;
        return this;
    }

    @Override
    public FocusAreaBuilder bounds(final Rectangle bounds) {
        _bounds = bounds;
        return this;
    }

    @Override
    public FocusAreaBuilder orientationFromEulerAngles(final double pitch, final double roll, final double yaw) {
        double x = eulerAngleToRatio(yaw);
        double y = -1 * eulerAngleToRatio(pitch);
        double magnitude2 = x * x + y * y;
        double magnitude = Math.sqrt(magnitude2);
        // Caps the vector at unit length. For example, pitch -90 and yaw 90 give (1, 1) with
        // magnitude about 1.414, which scales to about (0.707, 0.707).
        if (magnitude > 1) {
            x /= magnitude;
            y /= magnitude;
        }
        _orientationAsRatio = new Point2D.Double(x, y);
        return this;
    }

    private static double eulerAngleToRatio(double eulerAngle) {
        // Angles beyond ±90 are folded back toward 90 before dividing. For example, 120 has an
        // overflow of 30 and becomes 60, which yields a ratio of about 0.667.
        final double overflow = Math.abs(eulerAngle) - 90d;
        if (overflow > 0) {
            final double signum = Math.signum(eulerAngle);
            eulerAngle = signum * 90d - signum * overflow;
        }
        return eulerAngle / 90d;
    }

    @Override
    public FocusAreaBuilder orientationFromDegree(final double degree) {
        final double r = Math.toRadians(degree);
        final double x = Math.cos(r);
        final double y = -1 * Math.sin(r);
        this._orientationAsRatio = new Point2D.Double(x, y);
        return this;
    }

    @Override
    public FocusAreaBuilder orientationFromRatio(final Point2D.Double orientationAsRatio) {
        this._orientationAsRatio = orientationAsRatio;
        return this;
    }

    @Override
    public FocusAreaBuilder orientationFromPoint(final Point spot) {
        this._orientationFromPoint = spot;
        return this;
    }

    @Override
    public FocusArea create() {
        if (_bounds == null) {
            throw new IllegalStateException("The bounds of the focus area must be specified.");
        }
        Point2D.Double orientationAsRatio = null;
        if (_orientationAsRatio != null) {
            // Copies the coordinates, so the built area does not share the Point2D passed to
            // orientationFromRatio.
            orientationAsRatio = new Point2D.Double(_orientationAsRatio.getX(), _orientationAsRatio.getY());
        } else if (_orientationFromPoint != null) {
            final double radius = 0.5 * Math.min(_bounds.getWidth(), _bounds.getHeight());
            // Zero width or height leaves the orientation null instead of dividing by zero. For
            // example, bounds (0,0,100,50) with spot (75,25) give radius 25 and center (50,25), so
            // the result is (1, 0).
            if (radius > 0) {
                final double x = (_orientationFromPoint.getX() - _bounds.getCenterX()) / radius;
                final double y = (_orientationFromPoint.getY() - _bounds.getCenterY()) / radius;
                orientationAsRatio = new Point2D.Double(x, y);
            }
        }
        return new FocusAreaImpl(_title, _bounds, orientationAsRatio);
    }
}
