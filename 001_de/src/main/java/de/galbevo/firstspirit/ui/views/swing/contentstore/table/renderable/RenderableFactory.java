/*
 * Creates the renderable for one value of type T, given its form element and render context.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;

public interface RenderableFactory<T> {

  /**
   * The implementations shown may return null when they can't render the value.
   */
  Renderable<?> create(T value, GomFormElement gom, RenderContext context, boolean isDefault);

}
