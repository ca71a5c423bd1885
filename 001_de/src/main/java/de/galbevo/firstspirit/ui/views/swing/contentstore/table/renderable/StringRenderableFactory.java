/*
 * Renders a string value as text. When the form element is a text field whose display mode hides
 * input, a fixed mask is shown instead of the real value.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomText;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.TextRenderer;

public class StringRenderableFactory implements RenderableFactory<String> {

  /**
   * The mask always has the same length, so it reveals nothing about the hidden value's length.
   */
  private static final String HIDING_TEXT = "********";

  @Override
  public Renderable<?> create(String value, GomFormElement gom, RenderContext context, boolean isDefault) {
    // Without a GomText element, or when hiding is off, the value is passed through unchanged,
    // including null.
    if (gom instanceof GomText && ((GomText) gom).displayMode().isHiding()) {
      return new StringRenderable(HIDING_TEXT, isDefault);
    }
    return new StringRenderable(value, isDefault);
  }

  private static class StringRenderable extends AbstractRenderable<TextRenderer> {

    private final String _string;

    StringRenderable(String string, boolean isDefault) {
      super(TextRenderer.class, isDefault);
      _string = string;
    }

    @Override
    public void render(final TextRenderer renderer) {
      renderer.setText(_string);
    }
  }

}
