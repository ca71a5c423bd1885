/*
 * Contract for a cell value: it names its renderer class, reports a default flag and fills a
 * renderer of that class.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.Renderer;

public interface Renderable<R extends Renderer> {

  Class<R> getRendererType();

  boolean isDefault();

  void render(R renderer);

}
