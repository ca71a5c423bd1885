package de.galbevo.firstspirit.access.editor.value.imagemap;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.link.Link;

/**
 * An area is a geometrical shape, usually displayed on an image to describe parts of this image.<br>
 * An area consists of a link and the geometric shape. These shapes can be:
 * <ul>
 *   <li><code>Polygon</code>, a shape with an undefined number of points describing an area.</li>
 *   <li><code>Rectangles</code>, a shape, described by bounds.</li>
 *   <li><code>Circles</code>, a shape, described by a center and a radius.</li>
 * </ul>
 */
public interface Area {
  /**
   * Implementation of the visitor pattern for areas.
   * @param <R> the type of data this visitor creates after receiving an area to visit.
   */
  interface Visitor<R> {
    /**
     * Visits the given rectangle shaped area.
     * @param area the rectangle shaped area
     * @return the result of this visitor
     */
    R visit(RectArea area);

    /**
     * Visits the given circle shaped area.
     * @param area the circle shaped area
     * @return the result of this visitor
     */
    R visit(CircleArea area);

    /**
     * Visits the given polygon shaped area.
     * @param area the polygon shaped area
     * @return the result of this visitor
     */
    R visit(PolyArea area);
  }

  /**
   * Provides the link this area is pointing to, if any.
   *
   * @return the link or null, if this area is not linked to anything
   */
  @ApiDoc(comment = "Provides the link this area is pointing to, if any.", since = "5.1.203")
  Link getLink();

  /**
   * Receive the handed visitor.
   *
   * @param visitor the visitor
   * @param <R> the return type of the visitor
   * @return the return value of the visitor
   */
  @ApiDoc(comment = "Receive the handed visitor.", since = "5.1.203")
  <R> R receive(Visitor<R> visitor);
}
