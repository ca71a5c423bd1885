package de.galbevo.common.gui;

import javax.swing.JComponent;

/**
 * Allows clients to register actions for shortcut keys on the JComponent.
 */
public interface KeymapAccessor {

  /**
   * Registers an action in the map of the JComponent for all key strokes assigned to the action name.
   *
   * @param component the component to register the accelerator key
   * @param actionName the action name indicating the key strokes
   */
  void registerClientAction(final JComponent component, final String actionName);
}
