package de.galbevo.firstspirit.access.editor.value.imagemap;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.StringTokenizer;

/**
 * Concrete implementation of a {@link CircleArea}.
 */
public class CircleAreaImpl extends AbstractArea implements CircleArea {

  private final Point _center;
  private int _radius;

  public CircleAreaImpl() {
    _center = new Point();
    _radius = 0;
  }

  static CircleAreaImpl fromCoordinates(String coordinates) {
    CircleAreaImpl area = new CircleAreaImpl();
    StringTokenizer tokenizer = new StringTokenizer(coordinates,",");
    // Expects "x,y,radius"; missing tokens throw NoSuchElementException and extra tokens are
    // ignored.
    area.setCenter(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()));
    area.setRadius(Integer.parseInt(tokenizer.nextToken()));
    return area;
  }

  @Override
  public Point getCenter() {
    // Returns the live center point; changing it changes this area.
    return this._center;
  }

  /**
   * Sets the new center point.
   *
   * @param point the new center point
   */
  public void setCenter(final Point point) {
    // Copies the coordinates, so later changes to the passed point do not affect this area.
    setCenter(point.x, point.y);
  }

  /**
   * Sets the new center point.
   *
   * @param x the new center point x
   * @param y the new center point y
   */
  public void setCenter(final int x, final int y) {
    this._center.x = x;
    this._center.y = y;
  }

  @Override
  public int getRadius() {
    return this._radius;
  }

  /**
   * Sets the radius.
   *
   * @param radius the new radius
   */
  public void setRadius(final int radius) {
    this._radius = radius;
  }

  /**
   * Defines the bounds to use for center position ang radius calculation.
   *
   * @param bounds the bounds to set
   */
  public void setBounds(final Rectangle2D bounds) {
    // Only the width is used; integer halving rounds down, e.g. width 21 gives radius 10 and
    // center x at x+10.
    this._radius = (int)bounds.getWidth() / 2;
    this._center.x = (int)bounds.getX() + _radius;
    this._center.y = (int)bounds.getY() + _radius;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj instanceof CircleArea && super.equals(obj)) {
      CircleArea other = (CircleArea) obj;
      return getRadius() == other.getRadius() && NullSafe.equal(getCenter(), other.getCenter());
    }
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    // Geometry is not hashed, so circles differing only in center or radius collide, which equals
    // still tells apart.
    return HashCodeBuilder.hash(31, super.hashCode());
  }

  @Override
  public <R> R receive(Visitor<R> visitor) {
    return visitor.visit(this);
  }
}
