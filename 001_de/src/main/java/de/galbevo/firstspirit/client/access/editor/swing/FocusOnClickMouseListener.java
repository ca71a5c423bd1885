package de.galbevo.firstspirit.client.access.editor.swing;

import de.galbevo.firstspirit.client.common.WeakListeners;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

/**
 * This mouselistener focuses the given component when the mouse clicks on it while it is disabled and not focused.
 *
 */
public class FocusOnClickMouseListener extends MouseAdapter {

  private final JComponent _component;

  // Don't allow creation by outsiders. This class should only be used through the on method
  private FocusOnClickMouseListener(final JComponent component) {
    _component = component;
  }

  /**
   * Add a FocusOnClickMouseListener to the given component. The listener is added separately for each caller
   *
   * @param component the component that should get the focus on Click behavior
   */
  public static final void on(final JComponent component) {
    final MouseListener mouseListener = new FocusOnClickMouseListener(component);

    // The weak wrapper alone would let the listener be collected, so the component holds a strong
    // reference under this property key.
    component.putClientProperty("hard-reference-holder-onclick", mouseListener); // prevent the garbage collector from collecting the listener
    // A weak wrapper so the listener registration does not keep the component alive.
    component.addMouseListener(WeakListeners.create(MouseListener.class, mouseListener, component));
  }

  @Override
  public void mouseClicked(final MouseEvent e) {
    // Disabled components do not take focus by clicking, so the click asks for focus explicitly.
    if (!_component.isEnabled() && !_component.hasFocus()) {
      _component.requestFocusInWindow();
    }
  }
}
