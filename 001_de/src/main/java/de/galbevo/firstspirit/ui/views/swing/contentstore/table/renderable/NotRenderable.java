/*
 * A renderable that draws nothing, paired with NullRenderer, and never marked as default.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.NullRenderer;

public class NotRenderable implements Renderable<NullRenderer> {

  @Override
  public Class<NullRenderer> getRendererType() {
    return NullRenderer.class;
  }

  @Override
  public boolean isDefault() {
    return false;
  }

  /**
   * Intentionally empty.
   */
  @Override
  public void render(NullRenderer renderer) {
  }
}
