package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.Renderer;

/**
 * DelayedRenderable extends {@link Renderable} with a prepare() method that does
 * calculations that should not be done in the UI thread. {@link #prepare()} is called in a background thread
 * so implementations <i><b>must not</b> access the UI</i>.
 */
public interface DelayedRenderable<R extends Renderer> extends Renderable<R> {

  /**
   * Performs costly calculations in the background. After that calculations should be
   * finished.
   * <p>
   * Note that {@link #render(Renderer)} is called in the UI thread and hence must not
   * do long-running calculations like database access.
   */
  void prepare();
}
