package de.galbevo.firstspirit.client.common.icons;

import javax.swing.Icon;

/**
 * Provide a tool tip for the treetable item you are using.
 * Note that you have to implement the renderercomponent.
 */
public interface ToolTipIcon extends Icon {

  /**
   * Returns the tooltip to display when the mouse hovers over a treetable item.
   *
   * @return The tooltip.
   */
  String getToolTipText();

}
