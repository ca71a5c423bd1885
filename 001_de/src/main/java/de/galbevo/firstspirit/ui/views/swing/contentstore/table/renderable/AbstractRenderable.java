package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.Renderer;

/**
 * Holds the renderer type and default flag shared by all renderables; both are fixed at
 * construction and never change.
 */
abstract class AbstractRenderable<R extends Renderer> implements Renderable<R> {

  private final Class<R> _type;
  private final boolean _isDefault;

  /**
   * @param type
   *    the {@link Renderer} type that can be used to render this {@code Renderable}
   * @param isDefault
   *    whether or not render() should render the default value
   */
  AbstractRenderable(final Class<R> type, final boolean isDefault) {
    // The type is stored as given; a null type is not checked here and will come back from
    // getRendererType().
    _type = type;
    _isDefault = isDefault;
  }

  @Override
  public Class<R> getRendererType() {
    return _type;
  }

  @Override
  public boolean isDefault() {
    return _isDefault;
  }
}
