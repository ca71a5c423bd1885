/*
 * Renders a DOM editor value as plain text: prepare converts the element's root into text with a
 * length limit in the background, and render only sets that string.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomUtil;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.TextRenderer;

/**
 * Creates a {@link Renderable} from a {@link DomElement}.
 */
public class DomElementRenderableFactory implements RenderableFactory<DomElement> {

  @Override
  public Renderable<?> create(final DomElement value, final GomFormElement gom, final RenderContext context, final boolean isDefault) {
    return new DomElementRenderable(value, isDefault);
  }

  private static class DomElementRenderable extends AbstractDelayedRenderable<TextRenderer> {

    /**
     * Limit passed to GomUtil.toText when converting the DOM root to text.
     */
    private static final int MAX_LENGTH = 500;
    private final DomElement _element;
    private String _value;

    DomElementRenderable(final DomElement element, final boolean isDefault) {
      super(TextRenderer.class, isDefault);
      _element = element;
    }

    @Override
    public void prepare() {
      // Render before this call shows null text, since _value is only set here; the element itself
      // is kept afterwards because the field is final.
      _value = GomUtil.toText(_element.getRoot(), MAX_LENGTH);
    }

    @Override
    public void render(final TextRenderer renderer) {
      renderer.setText(_value);
    }
  }
}
