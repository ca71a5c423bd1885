package de.galbevo.firstspirit.client.gui.tabbing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JMenuItem;

/**
 * A plug-in for tab buttons.
 */
public interface TabButtonPlugin {

  /**
   * Returns the desired size of this plug-in.
   *
   * @return size of this plug-in
   */
  Dimension getSize();

  /**
   * Returns the desired button area for the complete plug-in relative to the given button.
   *
   * @param b the button
   *
   * @return area in button's coordinates
   */
  Rectangle getBounds(TabButton b);

  /**
   * Paints this plug-in using parent's size.
   *
   * @param button the button to be painted
   * @param g      the graphics instance
   * @param x      x-coordinate of this plug-ins top-left corner
   * @param y      y-coordinate of this plug-ins top-left corner
   */
  void paint(TabButton button, Graphics g, int x, int y);

  /**
   * Paints this plug-in for the icon of a menu item. The size of this plug-in must fit into the provided space.
   *
   * @param menuItem the menu item to be painted
   * @param g        the graphics instance
   * @param x        x-coordinate of this plug-ins top-left corner
   * @param y        y-coordinate of this plug-ins top-left corner
   */
  void paint(JMenuItem menuItem, Graphics g, int x, int y);

  /**
   * Returns the tooltip text to be displayed for this plug-in.
   *
   * @return the tool tip text
   */
  String getToolTipText();

  /**
   * Tells whether an enabled plug-in should still be active when the button of the tab
   * is in background and the mouse pointer outside the bounds of the button.
   *
   * @return <code>true</code> if this plug-in should be active while the button's parent tab in background
   */
  boolean isActiveWhenInBackground();

}
