package de.galbevo.common.gui;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * Scroll pane that scrolls in small steps (smooth mouse wheel scrolling).
 */
public class JSmoothScrollPane extends JScrollPane {

  private static final long serialVersionUID = 1L;

  /**
   * Pixels moved per wheel notch or arrow click, set on both bars, including a horizontal bar that
   * is never shown.
   */
  private static final int UNIT_INCREMENT = 16;

  public JSmoothScrollPane(final Component view) {
    this(view, true);
  }

  /**
   * @param horizontalScrolling false to never show a horizontal scroll bar
   */
  public JSmoothScrollPane(final Component view, final boolean horizontalScrolling) {
    super(view, VERTICAL_SCROLLBAR_AS_NEEDED, horizontalScrolling ? HORIZONTAL_SCROLLBAR_AS_NEEDED : HORIZONTAL_SCROLLBAR_NEVER);
    getVerticalScrollBar().setUnitIncrement(UNIT_INCREMENT);
    getHorizontalScrollBar().setUnitIncrement(UNIT_INCREMENT);
  }
}
