package de.galbevo.firstspirit.access.editor.value.imagemap;

import java.awt.Point;

/**
 * A rectangle shaped area.
 * <p>
 * This kind of area consists of four coordinates.
 * <p>
 * Reference implementation for this interface is {@link RectAreaImpl}.
 */
public interface RectArea extends Area {
  /**
   * Retrieves the upper left coordinate of this rectangle area.
   * @return the upper left coordinate
   */
  Point getLeftTop();

  /**
   * Retrieves the lower right coordinate of this rectangle area.
   * @return the lower right coordinate
   */
  Point getRightBottom();
}
