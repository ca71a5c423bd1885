/*
 * Turns an area into the comma-separated coordinate string of an HTML image map, which
 * AbstractArea.create parses back: x,y pairs for corners or points, plus the radius for circles.
 */
package de.galbevo.firstspirit.access.editor.value.imagemap;

import java.awt.Point;

/**
 * Serializes the shape type areas as coordinates.
 */
public enum CoordinatesVisitor implements Area.Visitor<String> {
  /**
   * Singleton definition.
   */
  INSTANCE;

  @Override
  public String visit(RectArea area) {
    final Point leftTop = area.getLeftTop();
    final Point rightBottom = area.getRightBottom();
    return leftTop.x + "," + leftTop.y + "," + rightBottom.x + "," + rightBottom.y;
  }

  @Override
  public String visit(CircleArea area) {
    final Point center = area.getCenter();
    // The char ',' is appended to a String here, so it prints as a comma.
    return center.x + "," + center.y + ',' + area.getRadius();
  }

  @Override
  public String visit(PolyArea area) {
    StringBuilder builder = new StringBuilder();
    for (Point point : area.getPoints()) {
      // The comma goes before every point except the first, so points (1,2),(3,4) give "1,2,3,4"
      // and an empty polygon gives "".
      if (builder.length()>0) {
        builder.append(',');
      }
      builder.append(point.x).append(',').append(point.y);
    }
    return builder.toString();
  }
}
