package de.galbevo.firstspirit.access.editor.value.imagemap;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.NullSafe;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.StringTokenizer;

/**
 * Concrete implementation of a {@link RectArea}.
 */
public class RectAreaImpl extends AbstractArea implements RectArea {

  private final Point _leftTop;
  private final Point _rightBottom;

  public RectAreaImpl() {
    _leftTop = new Point();
    _rightBottom = new Point();
  }

  /**
   * Expects "left,top,right,bottom"; missing tokens throw and extra tokens are ignored.
   */
  static RectAreaImpl fromCoordinates(String coordinates) {
    RectAreaImpl area = new RectAreaImpl();
    final StringTokenizer tokenizer = new StringTokenizer(coordinates,",");
    area.setLeftTop(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()));
    area.setRightBottom(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()));
    return area;
  }

  @Override
  public Point getLeftTop() {
    // Returns the live corner point; mutating it moves this rectangle.
    return _leftTop;
  }

  /**
   * Sets the upper left corner of this rectangle shaped area.
   * @param x the horizontal coordinate to set
   * @param y the vertical coordinate to set
   */
  public void setLeftTop(int x, int y) {
    this._leftTop.x = x;
    this._leftTop.y = y;
  }

  @Override
  public Point getRightBottom() {
    return _rightBottom;
  }

  /**
   * Sets the lower right corner of this rectangle shaped area.
   * @param x the horizontal coordinate to set
   * @param y the vertical coordinate to set
   */
  public void setRightBottom(int x, int y) {
    this._rightBottom.x = x;
    this._rightBottom.y = y;
  }

  /**
   * Defines the bounds to use for calculation of this rectangle shaped area.
   * @param bounds the bounds to use
   */
  public void setBounds(final Rectangle2D bounds) {
    // The double values are truncated, e.g. x 2.7 with width 5.9 gives left 2 and right 7.
    _leftTop.x = (int)bounds.getX();
    _leftTop.y = (int)bounds.getY();
    _rightBottom.x = _leftTop.x + (int)bounds.getWidth();
    _rightBottom.y = _leftTop.y + (int)bounds.getHeight();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj instanceof RectArea && super.equals(obj)) {
      RectArea other = (RectArea) obj;
      // Both corners must match after super.equals has confirmed equal links.
      return NullSafe.equal(getLeftTop(), other.getLeftTop()) && NullSafe.equal(getRightBottom(), other.getRightBottom());
    }
    // Unlike the other shapes this returns false directly instead of deferring to super.equals.
    return false;
  }

  @Override
  public int hashCode() {
    return HashCodeBuilder.hash(181, super.hashCode());
  }

  @Override
  public <R> R receive(Visitor<R> visitor) {
    return visitor.visit(this);
  }
}
