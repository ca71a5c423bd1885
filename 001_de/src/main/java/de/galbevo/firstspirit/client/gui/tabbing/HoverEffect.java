package de.galbevo.firstspirit.client.gui.tabbing;

import java.awt.event.MouseEvent;

/**
 * A hover effect for the mouse pointer.
 *
 */
public interface HoverEffect {

  /**
   * Called when the mouse enters the area of a tab component.
   *
   * @param e the mouse event that fired this event
   */
  void onMouseEntered(MouseEvent e);

  /**
   * Called when the mouse exits the area of a tab component.
   *
   * @param e the mouse event that fired this event
   */
  void onMouseExited(MouseEvent e);

}
