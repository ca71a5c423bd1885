/*
 * Wraps a Boolean cell value in a private renderable that feeds it to a BooleanRenderer; nothing
 * has to be prepared in the background, so it builds on the plain AbstractRenderable.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.BooleanRenderer;

/**
 * Creates a {@link Renderable} from a {@code Boolean}.
 */
public class BooleanRenderableFactory implements RenderableFactory<Boolean> {

  @Override
  public Renderable<?> create(final Boolean value, final GomFormElement gom, final RenderContext context, final boolean isDefault) {
    // The value must not be null, because the BooleanRenderable constructor takes a primitive and
    // unboxing null throws NullPointerException.
    return new BooleanRenderable(value, isDefault);
  }

  private static class BooleanRenderable extends AbstractRenderable<BooleanRenderer> {

    private final boolean _value;

    public BooleanRenderable(final boolean value, final boolean isDefault) {
      super(BooleanRenderer.class, isDefault);
      _value = value;
    }

    @Override
    public void render(final BooleanRenderer renderer) {
      renderer.setValue(_value);
    }
  }
}
