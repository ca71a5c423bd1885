/*
 * Static helpers for painting a thin colored validation mark across a component's top edge and
 * mapping a ValueState to that color; the enum has no constants and only holds these methods.
 */
package de.galbevo.firstspirit.ui.views.swing;

import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;

public enum Borders {

  ;

  private static final int MARK_HEIGHT = 3;

  /**
   * Fills a strip 3 pixels high from x to x+width at the top, then overlays a half-transparent
   * white line at y=2; the original color and composite are restored afterwards.
   */
  public static void paint(final Color color, final Graphics g, final int x, final int width) {
    final Graphics2D g2 = (Graphics2D) g;
    final Color oldColor = g2.getColor();
    final Composite oldComposite = g2.getComposite();
    g2.setColor(color);
    g2.fillRect(x, 0, width, MARK_HEIGHT);
    g2.setColor(Color.WHITE);
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5F));
    g2.drawLine(x, 2, x + width, 2);
    g2.setComposite(oldComposite);
    g2.setColor(oldColor);
  }

	public static Color getColor(final ValueState valueState) {
		switch (valueState) {
      case WARN:
        return Mark.INVALID_VALUE_WARNING.getBorderColor();
			case ERROR:
				return Mark.INVALID_VALUE.getBorderColor();
      case INFO:
        return Color.GRAY;
			// Any other state yields null, so callers must cope with no color.
			default:
				return null;
		}
	}

}
