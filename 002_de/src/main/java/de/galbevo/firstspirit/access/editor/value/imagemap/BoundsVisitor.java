package de.galbevo.firstspirit.access.editor.value.imagemap;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Calculates the bounds from areas.
 */
public enum BoundsVisitor implements Area.Visitor<Rectangle> {
  /**
   * Singleton instance for this visitor.
   */
  INSTANCE;

  @Override
  public Rectangle visit(RectArea area) {
    final Point leftTop = area.getLeftTop();
    final Point rightBottom = area.getRightBottom();
    // Width and height are plain differences, so swapped corners give negative sizes, e.g.
    // (10,10)-(4,6) gives width -6.
    return new Rectangle(leftTop.x, leftTop.y, rightBottom.x-leftTop.x, rightBottom.y-leftTop.y);
  }

  @Override
  public Rectangle visit(CircleArea area) {
    final Point center = area.getCenter();
    final int radius = area.getRadius();
    // The box is the square around the circle, e.g. center (50,40) with radius 10 gives x 40, y
    // 30, size 20.
    final int y = center.y - radius;
    final int x = center.x - radius;
    final int width = 2 * radius;
    final int height = width; // circles have equal width/height
    return new Rectangle(x, y, width, height);
  }

  @Override
  public Rectangle visit(PolyArea area) {
    // An empty polygon has no bounds and returns null.
    Rectangle bounds = null;
    for (Point point : area.getPoints()) {
      // Each point starts as a zero-size rectangle so joining grows the box to the outermost
      // coordinates.
      Rectangle pointBounds = new Rectangle(point.x, point.y, 0, 0);
      if (bounds != null) {
        bounds = join(bounds, pointBounds);
      } else {
        bounds = pointBounds;
      }
    }
    return bounds;
  }

  /**
   * Union of two boxes, e.g. (0,0,5,5) joined with point (8,2) gives (0,0,8,5).
   */
  private Rectangle join(final Rectangle targetBounds, final Rectangle pointBounds) {
    final int x = Math.min(targetBounds.x, pointBounds.x); // take old or new left x
    final int y = Math.min(targetBounds.y, pointBounds.y); // take old or new upper y
    return new Rectangle(x, y,
                         (int)Math.max(targetBounds.getMaxX(), pointBounds.getMaxX()) - x, // old or new right x
                         (int)Math.max(targetBounds.getMaxY(), pointBounds.getMaxY()) - y); // old or new bottom y
  }
}
