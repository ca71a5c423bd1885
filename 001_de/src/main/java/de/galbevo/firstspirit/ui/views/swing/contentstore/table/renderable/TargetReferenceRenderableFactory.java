/*
 * Renders a target reference through the element it points to. A reference that resolves to no
 * element yields no renderable.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;

public class TargetReferenceRenderableFactory implements RenderableFactory<TargetReference> {

  @Override
  public Renderable<?> create(TargetReference value, GomFormElement gom, RenderContext context, boolean isDefault) {
    // Resolved eagerly, when the factory is called. A null result means the cell gets no
    // renderable, so the caller receives null.
    final IDProvider element = value.get();
    if (element != null) {
      return new IDProviderRenderable(element, context, isDefault);
    }
    return null;
  }
}
