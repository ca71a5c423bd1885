package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.Renderer;

/**
 * AbstractDelayedRenderable is an abstract base class for {@link DelayedRenderable delayed renderable}
 * implementations.
 *
 * @see DelayedRenderable
 */
abstract class AbstractDelayedRenderable<R extends Renderer> extends AbstractRenderable<R> implements DelayedRenderable<R> {

  /**
   * @param type
   *    the {@link Renderer} type that can be used to render this {@code Renderable}
   * @param isDefault
   *    whether or not render() should render the default value
   */
  AbstractDelayedRenderable(final Class<R> type, final boolean isDefault) {
    // Adds no state of its own, so subclasses keep the type and default flag and only add
    // prepare(), which runs off the UI thread before render().
    super(type, isDefault);
  }
}
