package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Renderer to display an {@link Icon} and a text.
 */
public class IconTextRenderer implements Renderer {
	private final JLabel _label = new JLabel();

	/**
	 * Supported horizontal alignments for the icon in the cell.
	 */
	public enum HorizontalAlignment {
		LEFT,
		CENTER,
		RIGHT;
	}

	/**
	 * Creates a new icon and text renderer.
	 */
	IconTextRenderer() {
		// Text is aligned to the top so it lines up with the text renderer in rows taller than one
		// line.
		_label.setVerticalAlignment(SwingConstants.TOP);
		_label.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
	}

	/**
	 * Sets the icon to be rendered.
	 * @param value the icon
	 */
	public void setIcon(final Icon value) {
		_label.setIcon(value);
	}

	/**
	 * Sets the label text.
	 * @param value the text
	 */
	public void setText(final String value) {
		_label.setText(value);
	}

	/**
	 * Sets the horizontal alignment used to align the icon in the cell
	 * @param alignment the alignment
	 */
	public void setHorizontalAlignment(final HorizontalAlignment alignment) {
		// A null alignment is treated as LEFT, the same as the state after reset.
		setHorizontalAlignmentInternal(alignment != null ? alignment : HorizontalAlignment.LEFT);
	}

	private void setHorizontalAlignmentInternal(final HorizontalAlignment alignment) {
		switch (alignment) {
			case CENTER:
				_label.setHorizontalAlignment(SwingConstants.CENTER);
				break;
			case RIGHT:
				_label.setHorizontalAlignment(SwingConstants.RIGHT);
				break;
			// LEFT and any other value end here, so SwingConstants.LEFT is also the fallback.
			default:
				_label.setHorizontalAlignment(SwingConstants.LEFT);
				break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset() {
		_label.setIcon(null);
		_label.setText(null);
		_label.setHorizontalAlignment(SwingConstants.LEFT);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getComponent() {
		return _label;
	}
}
