package de.galbevo.firstspirit.client.gui.relationgraph;

import java.awt.Color;

/**
 * Provider for styles that should be used for rendering any kind of element.
 *
 * @param <T> all convertible objects of this model
 */
public interface RelationStyle<T> {

  /**
   * Returns the Tooltip of the node.
   *
   * @param object relation to query
   * @return tool tip of the node
   */
  String getToolTipText(T object);

  /**
   * Returns the line width of the relation.
   *
   * @param relation relation to be used
   * @return line width or <code>null</code>
   */
  Float getLineWidth(Relation<T> relation);

  /**
   * Defines the line color to be used.
   *
   * @param relation relation to be used
   * @return line color
   */
  Color getLineColor(Relation<T> relation);

  /**
   * Defines how the line should look.
   *
   * @param relation relation to be used
   * @return line dash pattern
   */
  float[] getLineDashPattern(Relation<T> relation);

}
