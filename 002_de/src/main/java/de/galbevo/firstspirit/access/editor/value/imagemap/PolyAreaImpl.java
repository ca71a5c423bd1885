package de.galbevo.firstspirit.access.editor.value.imagemap;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Concrete implementation of a {@link PolyArea}.
 */
public class PolyAreaImpl extends AbstractArea implements PolyArea {

  private List<Point> _points;

  public PolyAreaImpl() {
  }

  static PolyAreaImpl fromCoordinates(String coordinates) {
    PolyAreaImpl area = new PolyAreaImpl();
    List<Point> points = area.getPoints();
    // The tokens are read in x,y pairs; an odd count makes the last nextToken throw
    // NoSuchElementException.
    points.clear();
    StringTokenizer tokenizer = new StringTokenizer(coordinates,",");
    while(tokenizer.hasMoreTokens()) {
      Point point = new Point();
      point.x = Integer.parseInt(tokenizer.nextToken());
      point.y = Integer.parseInt(tokenizer.nextToken());
      points.add(point);
    }
    return area;
  }

  @Override
  public List<Point> getPoints() {
    // The list is created lazily, so getPoints never returns null and hands out the live list.
    if (this._points == null) {
      this._points = new ArrayList<>();
    }
    return _points;
  }

  /**
   * Sets the points for this polygon.
   * @param points the points to set, may consist of {@link Point}s or {@link Point2D}s, Other types are ignored.
   */
  public void setPoints(final List<?> points) {
    // The existing points are cleared first, so passing the list getPoints returned would empty it
    // before it is read.
    getPoints().clear();
    for (Object entry : points) {
      if (entry instanceof Point) {
        final Point point = (Point)entry;
        addPoint(point.x, point.y);
      } else if (entry instanceof Point2D) {
        final Point2D point = (Point2D)entry;
        // Fractional coordinates are truncated toward zero by the int cast.
        addPoint((int)point.getX(), (int)point.getY());
      }
    }

    // A single point is kept even though it equals itself as first and last.
    final int last = getPoints().size() - 1;

    // drop a closing point that repeats the first one
    if (last > 0 && getPoints().get(0).equals(getPoints().get(last))) {
      getPoints().remove(last);
    }
  }

  /**
   * Adds an additional corner point at the end of the list of corners.
   * @param x the x coordinate of the corner
   * @param y the y coordinate of the corner
   */
  public void addPoint(int x, int y) {
    getPoints().add(new Point(x, y));
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj instanceof PolyArea && super.equals(obj)) {
      PolyArea other = (PolyArea) obj;
      // Point order matters: the same corners in another order are unequal.
      return NullSafe.equal(getPoints(), other.getPoints());
    }
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    // Only the link and this constant feed the hash; points do not.
    return HashCodeBuilder.hash(161, super.hashCode());
  }

  @Override
  public <R> R receive(Visitor<R> visitor) {
    return visitor.visit(this);
  }
}
