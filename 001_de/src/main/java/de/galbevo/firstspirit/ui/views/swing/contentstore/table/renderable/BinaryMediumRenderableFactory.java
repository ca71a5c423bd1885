/*
 * Adapts a binary medium value for the table by handing its medium element to
 * IDProviderRenderable, which then does the preview or element rendering.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.access.editor.value.BinaryMedium;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;

/**
 * Creates a {@link Renderable} from a {@link BinaryMedium}.
 */
public class BinaryMediumRenderableFactory implements RenderableFactory<BinaryMedium> {

  @Override
  public Renderable<?> create(final BinaryMedium value, final GomFormElement gom, final RenderContext context, final boolean isDefault) {
    // The form element is not consulted; only the medium itself matters.
    return new IDProviderRenderable(value.getMedium(), context, isDefault);
  }
}
