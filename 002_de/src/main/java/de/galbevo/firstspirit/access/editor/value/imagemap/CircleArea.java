package de.galbevo.firstspirit.access.editor.value.imagemap;

import java.awt.Point;

/**
 * A circle shaped area.
 * <p>
 * A circle area consists of coordinates describing its center as well as a radius to determine its dimension and bounds.
 *
 * @see Area
 * @see PolyArea
 * @see RectArea
 */
public interface CircleArea extends Area {
  /**
   * Retrieves the center of this circle.
   * @return the center coordinates
   */
  Point getCenter();

  /**
   * Retrieves the radius of this circle.
   * @return the radius
   */
  int getRadius();
}
