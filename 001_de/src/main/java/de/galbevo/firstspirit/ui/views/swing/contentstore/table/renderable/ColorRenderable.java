/*
 * Holds a fixed color and hands it to a ColorRenderer on each render; nothing is prepared in the
 * background, so it builds on the plain AbstractRenderable.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.ColorRenderer;

import java.awt.Color;

/**
 * A {@link Renderable} for a {@link Color}.
 */
public class ColorRenderable extends AbstractRenderable<ColorRenderer> {

  private final Color _color;

  public ColorRenderable(final Color color, final boolean isDefault) {
    super(ColorRenderer.class, isDefault);
    _color = color;
  }

  @Override
  public void render(final ColorRenderer renderer) {
    renderer.setColor(_color);
  }
}
