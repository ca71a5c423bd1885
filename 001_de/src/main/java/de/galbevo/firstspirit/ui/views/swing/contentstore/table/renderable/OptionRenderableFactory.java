/*
 * Shows an option as its label in the context's persistence language, with no icon.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.access.editor.value.Option;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;

public class OptionRenderableFactory implements RenderableFactory<Option> {
  @Override
  public Renderable<?> create(Option value, GomFormElement gom, RenderContext context, boolean isDefault) {
    // The label is resolved eagerly, when the factory is called.
    final String label = value.getLabel(context.getPersistencyLanguage());
    return new DefaultRenderable(null, label, isDefault);
  }
}
