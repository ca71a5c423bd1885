package de.galbevo.firstspirit.access.editor.value.imagemap;

import de.galbevo.firstspirit.access.link.Link;

/**
 * Builder for {@link RectArea Rectangle shaped areas}.
 */
public interface RectangleBuilder extends AreaBuilder {
  /**
   * Sets the bounds used in this rectangle area.
   * @param left the left X coordinate to set
   * @param top the upper Y coordinate to set
   * @param right the right X coordinate to set
   * @param bottom the lower Y coordinate to set
   * @return this builder
   */
  RectangleBuilder bounds(int left, int top, int right, int bottom);

  /**
   * {@inheritDoc}
   */
  @Override
  RectangleBuilder link(Link link);

  /**
   * {@inheritDoc}
   */
  @Override
  RectArea build();
}
