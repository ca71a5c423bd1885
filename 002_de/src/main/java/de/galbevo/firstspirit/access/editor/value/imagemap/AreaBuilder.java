package de.galbevo.firstspirit.access.editor.value.imagemap;

import de.galbevo.firstspirit.access.link.Link;

/**
 * Generic builder for areas.
 * @see CircleBuilder
 * @see RectangleBuilder
 * @see PolygonBuilder
 */
public interface AreaBuilder {
  /**
   * Sets the creation link of the area.
   * @param link the link to set
   * @return this builder
   */
  AreaBuilder link(Link link);

  /**
   * Builds an area and returns it.
   * @return the area to build
   */
  Area build();
}
