/*
 * Hands a fixed State to a StateRenderer. It is never marked as default, and the state is kept as
 * it was given.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.StateRenderer;

public class StateRenderable implements Renderable<StateRenderer> {

  private final State _state;

  public StateRenderable(State state) {
    _state = state;
  }

  @Override
  public Class<StateRenderer> getRendererType() {
    return StateRenderer.class;
  }

  @Override
  public boolean isDefault() {
    // Never reports itself as the default renderable.
    return false;
  }

  @Override
  public void render(StateRenderer renderer) {
    renderer.setState(_state);
  }
}
