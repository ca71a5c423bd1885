package de.galbevo.firstspirit.access.editor.value.imagemap;

import de.galbevo.firstspirit.access.link.Link;

/**
 * Builder for {@link CircleArea circle shaped areas}.
 */
public interface CircleBuilder extends AreaBuilder {

  /**
   * Sets the center of the circle.
   * @param x the x coordinate of the center
   * @param y the y coordinate of the center
   * @return this builder
   */
  CircleBuilder center(int x, int y);

  /**
   * Sets the radius of the circle.
   * @param radius the radius of the circle
   * @return this builder
   */
  CircleBuilder radius(int radius);

  /**
   * {@inheritDoc}
   */
  @Override
  CircleBuilder link(Link link);

  /**
   * {@inheritDoc}
   */
  @Override
  CircleArea build();
}
