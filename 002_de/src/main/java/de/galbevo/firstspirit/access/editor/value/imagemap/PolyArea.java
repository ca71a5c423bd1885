package de.galbevo.firstspirit.access.editor.value.imagemap;

import java.awt.Point;
import java.util.List;

/**
 * A polygon shaped area.
 * <p>
 * This kind of area consists of a list of corners for describing a polygon.
 * <p>
 * Reference implementation for this interface is {@link PolyAreaImpl}.
 */
public interface PolyArea extends Area {
  /**
   * Retrieves the points of this polygon.
   * @return the corners of the area
   */
  List<Point> getPoints();
}
