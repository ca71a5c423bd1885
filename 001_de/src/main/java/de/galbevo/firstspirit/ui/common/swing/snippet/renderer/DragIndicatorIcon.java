/*
 * Paints a drag grip of six one-pixel dots at 80 percent opacity in the given colour. The
 * horizontal form has two rows of three dots and the vertical form has two columns of three. The
 * no-argument constructor gives white dots in the horizontal form.
 */
package de.galbevo.firstspirit.ui.common.swing.snippet.renderer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

public class DragIndicatorIcon implements Icon {
	private final Color _color;
	private final boolean _vertical;

	public DragIndicatorIcon() {
		this(Color.WHITE, false);
	}

	public DragIndicatorIcon(final Color color, final boolean vertical) {
		_color = color;
		_vertical = vertical;
	}

	@Override
	public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
		final Graphics2D g2 = (Graphics2D) g;

		final Composite composite = g2.getComposite();
		// The caller's composite is saved here and restored at the end, so later painting on the
		// same graphics is not left translucent.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));

		g2.setColor(_color);

		if (_vertical) {
			for (int i = 0; i < 2; i++) {
				// Vertical form: dot columns at x + 2 and x + 5, each with dots at y + 2, 5 and 8.
				final int thisX = x + 2 + (i * 3);
				g2.fillRect(thisX, y + 2, 1, 1);
				g2.fillRect(thisX, y + 5, 1, 1);
				g2.fillRect(thisX, y + 8, 1, 1);
			}
		} else {
			for (int i = 0; i < 2; i++) {
				// Horizontal form: dot rows at y + 2 and y + 5, each with dots at x + 1, 4 and 7.
				final int thisY = y + 2 + (i * 3);
				g2.fillRect(x + 1, thisY, 1, 1);
				g2.fillRect(x + 4, thisY, 1, 1);
				g2.fillRect(x + 7, thisY, 1, 1);
			}
		}

		g2.setComposite(composite);
	}

	@Override
	public int getIconWidth() {
		// The bounds swap with orientation: 10 by 8 when horizontal, 8 by 10 when vertical.
		return _vertical ? 8 : 10;
	}

	@Override
	public int getIconHeight() {
		return _vertical ? 10 : 8;
	}
}
