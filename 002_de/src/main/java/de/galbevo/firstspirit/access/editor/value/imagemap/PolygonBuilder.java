package de.galbevo.firstspirit.access.editor.value.imagemap;

import de.galbevo.firstspirit.access.link.Link;

/**
 * Builder for {@link PolyArea Polygon-shaped areas}.
 */
public interface PolygonBuilder extends AreaBuilder {

  /**
   * Adds an additional point to this polygon area.
   * @param x horizontal coordinate
   * @param y vertical coordinate
   * @return this builder
   */
  PolygonBuilder add(int x, int y);

  /**
   * {@inheritDoc}
   */
  @Override
  PolygonBuilder link(Link link);

  /**
   * {@inheritDoc}
   */
  @Override
  PolyArea build();
}
