package de.galbevo.firstspirit.client.datatransfer.ui.geom;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A star with the given number of points, its tips on the outer, its notches on the inner radius. The star
 * lies in the square of side {@code 2 * outerRadius} whose top left corner is at (x, y).
 */
public class StarShape implements Shape {

  private final double _innerRadius;
  private final double _outerRadius;
  private final Path2D.Double _path = new Path2D.Double();

  /**
   * Vertices alternate, even indices on the outer radius and odd on the inner, 2 * points in all,
   * pi / points apart. With 5 points the tips lie every 72 degrees from -90, the notches halfway
   * between.
   */
  public StarShape(final double x, final double y, final double innerRadius, final double outerRadius, final int points) {
    _innerRadius = innerRadius;
    _outerRadius = outerRadius;
    final double centerX = x + outerRadius;
    final double centerY = y + outerRadius;
    final double step = Math.PI / points;
    for (int i = 0; i < points * 2; i++) {
      final double radius = (i % 2 == 0) ? outerRadius : innerRadius;
      // the first tip points upwards
      final double angle = i * step - Math.PI / 2d;
      final double px = centerX + Math.cos(angle) * radius;
      final double py = centerY + Math.sin(angle) * radius;
      if (i == 0) {
        _path.moveTo(px, py);
      } else {
        _path.lineTo(px, py);
      }
    }
    _path.closePath();
  }

  public double getInnerRadius() {
    return _innerRadius;
  }

  public double getOuterRadius() {
    return _outerRadius;
  }

  @Override
  public Rectangle getBounds() {
    return _path.getBounds();
  }

  @Override
  public Rectangle2D getBounds2D() {
    return _path.getBounds2D();
  }

  @Override
  public boolean contains(final double x, final double y) {
    return _path.contains(x, y);
  }

  @Override
  public boolean contains(final Point2D p) {
    return _path.contains(p);
  }

  @Override
  public boolean intersects(final double x, final double y, final double w, final double h) {
    return _path.intersects(x, y, w, h);
  }

  @Override
  public boolean intersects(final Rectangle2D r) {
    return _path.intersects(r);
  }

  @Override
  public boolean contains(final double x, final double y, final double w, final double h) {
    return _path.contains(x, y, w, h);
  }

  @Override
  public boolean contains(final Rectangle2D r) {
    return _path.contains(r);
  }

  @Override
  public PathIterator getPathIterator(final AffineTransform at) {
    return _path.getPathIterator(at);
  }

  @Override
  public PathIterator getPathIterator(final AffineTransform at, final double flatness) {
    return _path.getPathIterator(at, flatness);
  }
}
