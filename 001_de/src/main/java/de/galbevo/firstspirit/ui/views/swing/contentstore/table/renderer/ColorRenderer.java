/*
 * Paints a small filled square of a given color on a panel that has the table background. A null
 * color, which is also what reset sets, leaves only the background.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Renderer to display a colored cell.
 */
public class ColorRenderer implements Renderer {
	private final ColorComponent _colorComponent = new ColorComponent();

	/**
	 * Sets the color to be rendered.
	 * @param value the color
	 */
	public void setColor(final Color value) {
		_colorComponent.setColor(value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() {
		_colorComponent.setColor(null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getComponent() {
		return _colorComponent;
	}

	/**
	 * Opaque panel that paints the table background first and then the optional color swatch on
	 * top of it.
	 */
	private static class ColorComponent extends JPanel {
		private Color _color;

		ColorComponent() {
			setOpaque(true);
			setBackground(UIManager.getColor("Table.background"));
		}

		public void setColor(final Color color) {
			_color = color;
		}

		@Override
		protected void paintComponent(final Graphics g) {
			super.paintComponent(g);
			if (_color != null) {
				g.setColor(_color);
				// Fixed 9x9 swatch whose top-left corner is at (3, 4). Its size does not depend on
				// the cell size.
				g.fillRect(3, 4, 9, 9);
			}
		}
	}
}
