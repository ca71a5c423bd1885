/*
 * Renders text in a transparent, word-wrapping text area. When the text does not fit the cell, the
 * tooltip shows it as HTML and an overflow icon is drawn. Overflow means the preferred height is
 * greater than the bounds that RenderableValueRenderer sets.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.FsTextArea;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Renderer to display text.
 */
public class TextRenderer implements Renderer {
	private final RendererTextArea _textArea;

	/**
	 * Creates a new text renderer.
	 */
	@SuppressWarnings("serial")
	TextRenderer() {
		_textArea = new RendererTextArea() {
			@Override
			public String getToolTipText() {
				// The tooltip is offered only when the text is cut off vertically, so cells that
				// fit completely show none.
				if (getPreferredSize().height > getBounds().height) {
					return super.getToolTipText();
				}
				return null;
			}
		};
		_textArea.setOpaque(false);
		// A fully transparent color, so the Viewport's row background shows through.
		_textArea.setBackground(new Color(0, 0, 0, 0));
		_textArea.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
	}

	/**
	 * Sets the text to be rendered.
	 * @param value the text
	 */
	public void setText(final String value) {
		_textArea.setText(value != null ? value : "");
		// Stores the raw text under the client property that JComponent.getToolTipText reads,
		// without going through setToolTipText.
		_textArea.putClientProperty("ToolTipText", value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() {
		setText(null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getComponent() {
		return _textArea;
	}

	private static class RendererTextArea extends FsTextArea {
		private static final int TOOLTIP_MAX_LENGTH = 500;

		RendererTextArea() {
			super(false);
			setLineWrap(true);
			setWrapStyleWord(true);
		}

		@Override
		public String getToolTipText() {
			String text = super.getToolTipText();
			if (text != null && !text.isEmpty()) {
				if (text.length() > TOOLTIP_MAX_LENGTH) {
					// Cuts at the first space at or after index 500, otherwise at a newline,
					// otherwise at exactly 500. For example, 800 characters with a space at 512
					// become 512 characters followed by "...".
					int len = text.indexOf(' ', TOOLTIP_MAX_LENGTH);
					if (len < 0) {
						len = text.indexOf('\n', TOOLTIP_MAX_LENGTH);
					}
					if (len < 0) {
						len = TOOLTIP_MAX_LENGTH;
					}
					text = text.substring(0, len) + "...";
				}
				// The table width follows the component width so the tooltip wraps to the cell
				// width. '<' is escaped and newlines become line breaks.
				return "<html><table cellspacing='0' cellpadding='0' width='" + getWidth() + "'><tr><td>" +
						text.replace("<", "&lt;").replace("\n", "<br>") +
						"</td></tr></table>";
			}
			return null;
		}

		@Override
		protected void paintComponent(final Graphics g) {
			super.paintComponent(g);
			if (g != null && getPreferredSize().height > getHeight()) {
				final ImageIcon icon = IconLibrary.tableCellMore;
				// Overflow marker placed 1 pixel inside the bottom-right corner.
				g.drawImage(icon.getImage(), getWidth() - icon.getIconWidth() - 1, getHeight() - icon.getIconHeight() - 1, null);
			}
		}
	}
}
