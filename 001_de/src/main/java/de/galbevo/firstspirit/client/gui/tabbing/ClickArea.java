package de.galbevo.firstspirit.client.gui.tabbing;

import java.awt.event.MouseEvent;

/**
 * A region inside a tab that reacts to mouse clicks.
 */
public interface ClickArea {
  /**
   * Called when a click event within this click area occurred.
   */
  void onClick(MouseEvent event);
}
