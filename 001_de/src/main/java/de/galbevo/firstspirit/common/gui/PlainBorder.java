/*
 * Swing border that draws a one-pixel frame and a filled title band across the top, painting its
 * own JLabel into the band rather than adding it as a child component. Colors come either from
 * constructor arguments or from GUIResources keyed by store type. The color setters report whether
 * the value changed, and the insets reserve the band height plus optional side and bottom padding.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.firstspirit.access.store.Store;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.border.AbstractBorder;

@SuppressWarnings("ALL")
public class PlainBorder extends AbstractBorder {
	private static final long serialVersionUID = 3847381109594684664L;

	private final JLabel _label;
	private Color _frameColor;
	private Color _labelColor;
	private boolean _useInsets = true;

	public PlainBorder(final String text, final Color labelcolor, final Color framecolor, final Color textcolor, final Font font) {
		_frameColor = framecolor;
		_labelColor = labelcolor;
		_label      = new JLabel(text);

		_label.setBackground(labelcolor);
		_label.setForeground(textcolor);
		_label.setFont(font);
	}

	/**
	 * The label is bold, and the frame and band colors come from GUIResources entries "frame" and
	 * "basic" for the store type. The text color stays the label default, and _labelColor is read
	 * back from the label's background.
	 */
	public PlainBorder(final Store.Type storeType, final String label) {
		_frameColor = GUIResources.getColor(storeType, "frame");
		_label   = new JLabel(label);
		_label.setFont(_label.getFont().deriveFont(Font.BOLD));
		_label.setBackground(GUIResources.getColor(storeType, "basic"));
		_labelColor = _label.getBackground();
	}

	public void setUseInsets(final boolean useInsets) {
		_useInsets = useInsets;
	}

	/**
	 * Returns true only when the new color differs by equals; nothing is repainted here.
	 */
	public boolean setFrame(final Color frameColor) {
		if (!_frameColor.equals(frameColor)) {
			_frameColor = frameColor;
			return true;
		}

		return false;
	}

	public boolean setLabel(final Color labelColor) {
		if (!_labelColor.equals(labelColor)) {
			_labelColor = labelColor;
			return true;
		}

		return false;
	}

	public void setTitle(final String text) {
		_label.setText(text);
	}

    @Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {

		g.setColor(_frameColor);
		g.drawRect(x, y, width-1, height-1);

		g.setColor(_labelColor);
		// Fills inside the frame with a band as tall as the label's preferred height plus 8, e.g.
		// a 16 px label gives a 24 px band.
		g.fillRect(x+1, y+1, width-2, _label.getPreferredSize().height+8);

		// The label paints through a Graphics translated 13 px right and 6 px down, clipped to the
		// band. Its orientation is copied from the host component so right-to-left layouts render
		// correctly.
		final Graphics g2 = g.create(x + 13, y + 6, width - 15, _label.getPreferredSize().height);
		_label.setComponentOrientation(c.getComponentOrientation());
		_label.setBounds(x + 13, y + 6, width - 15, _label.getPreferredSize().height - 1);
		_label.paint(g2);
	}

    @Override
	public Insets getBorderInsets(final Component c) {
		if (_useInsets) {
			// Top inset is the minimum label height plus 9: a 16 px label puts content 25 px down,
			// just below a band drawn from y+1 with height 24 when preferred and minimum heights
			// match.
			return new Insets(_label.getMinimumSize().height+9, 5, 2, 5);
		}
		return new Insets(_label.getMinimumSize().height+9, 0, 0, 0);
	}

    @Override
	public Insets getBorderInsets(final Component c, final Insets i) {
		// Fills the given Insets in place with the same values as the single-argument overload.
		i.top = _label.getMinimumSize().height+9;

		if (_useInsets) {
			i.left = 5;
			i.bottom = 2;
			i.right = 5;
		} else {
			i.left = 0;
			i.bottom = 0;
			i.right = 0;
		}
		return i;
	}
}
