package de.galbevo.firstspirit.ui.common.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A one pixel bevel border: highlight at the top and left, shadow at the bottom and right.
 */
public class ThinBevelBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;

	private final Color _highlight;
	private final Color _shadow;

	public ThinBevelBorder(final Color highlight, final Color shadow) {
		_highlight = highlight;
		_shadow = shadow;
	}

	@Override
	public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height) {
		g.setColor(_highlight);
		// The "- 1" keeps every line inside the painted area: at x 0 with width 10 the right edge
		// is drawn at x 9.
		g.drawLine(x, y, x + width - 1, y);
		g.drawLine(x, y, x, y + height - 1);
		g.setColor(_shadow);
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
	}

	@Override
	public Insets getBorderInsets(final Component c) {
		// One pixel on each side, matching the single line painted per edge.
		return new Insets(1, 1, 1, 1);
	}

	@Override
	public Insets getBorderInsets(final Component c, final Insets insets) {
		// Fills the caller's Insets instead of allocating a new one.
		insets.set(1, 1, 1, 1);
		return insets;
	}
}
