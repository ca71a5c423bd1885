/*
 * Carries a ready icon, text and optional horizontal alignment and copies them onto an
 * IconTextRenderer; the date and entity factories use it for text that is cheap to compute up
 * front.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.IconTextRenderer;

import javax.swing.Icon;

/**
 * A {@link Renderable} based on text and an {@link Icon}.
 */
public class DefaultRenderable extends AbstractRenderable<IconTextRenderer> {

  private final Icon _icon;
  private final String _text;
  private final IconTextRenderer.HorizontalAlignment _horizontalAlignment;

  public DefaultRenderable(final Icon icon, final String text, final boolean isDefault) {
    // Leaves the horizontal alignment null.
    this(icon, text, isDefault, null);
  }

  public DefaultRenderable(final Icon icon, final String text, final boolean isDefault, final IconTextRenderer.HorizontalAlignment horizontalAlignment) {
    super(IconTextRenderer.class, isDefault);
    _icon = icon;
    _text = text;
    _horizontalAlignment = horizontalAlignment;
  }

  @Override
  public void render(final IconTextRenderer renderer) {
    // All three properties are set on every render, passing null for any that were not given.
    renderer.setIcon(_icon);
    renderer.setText(_text);
    renderer.setHorizontalAlignment(_horizontalAlignment);
  }
}
