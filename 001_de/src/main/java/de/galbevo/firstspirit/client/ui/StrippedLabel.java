package de.galbevo.firstspirit.client.ui;

import de.galbevo.firstspirit.common.StringUtil;

import java.awt.FontMetrics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Label showing the end of its text, prefixed with "...", when the full text does not fit; the
 * tooltip always holds the full text.
 */
public class StrippedLabel extends JLabel {
	private static final String CLIPPING_STRING = "...";

	private final String _origText;

	public StrippedLabel() {
		this("");
	}

	public StrippedLabel(final String text) {
		super(text);

		setUI(new MyLabelUI());
		_origText = text;

		String tooltipText = _origText;
		int width = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), tooltipText);
		// Long tooltips are broken into lines at 100 characters and their HTML body given a width
		// of 100.
		if (tooltipText.length() > 100) {
			tooltipText = StringUtil.addLineSeparatorAt(tooltipText, 100);
			tooltipText = tooltipText.replaceAll("\n", "<br/>");
			width = 100;
		}

		setToolTipText("<html><body width='" + width + "px'>" + tooltipText + "</body></html>");
	}

	/**
	 * Keeps the longest tail of the text that fits together with "..." and returns it for painting;
	 * the label's own text stays whole. Called on every layout.
	 */
	private String stripToWidth() {
		String result = _origText;
		// Space for text is the visible width less icon, icon gap and insets; it can be zero or
		// negative, leaving just "...".
		final int availableWidth = getVisibleRect().width - (getIcon() != null ? getIcon().getIconWidth() : 0) - getIconTextGap() - getInsets().left - getInsets().right;

		final FontMetrics fm = getFontMetrics(getFont());
		if (fm.stringWidth(_origText) >= availableWidth) {
			final String dots = CLIPPING_STRING;
			int textWidth = fm.stringWidth(CLIPPING_STRING);

			int i;
			// Walks back from the last character, adding widths until they exceed the space; the
			// character that overflowed is dropped by substring(i + 1).
			for (i = result.length() - 1; i > 0; i--) {
				textWidth += fm.charWidth(result.charAt(i));
				if (textWidth > availableWidth) {
					break;
				}
			}
			result = CLIPPING_STRING + result.substring(i + 1);
		}
		return result;
	}

	private static class MyLabelUI extends BasicLabelUI {
		/**
		 * Runs the normal layout, then replaces the text it returns for painting with the shortened
		 * one.
		 */
		protected String layoutCL(final JLabel label, final FontMetrics fontMetrics, final String text, final Icon icon, final Rectangle viewR, final Rectangle iconR, final Rectangle textR) {
			super.layoutCL(label, fontMetrics, text, icon, viewR, iconR, textR);
			return ((StrippedLabel) label).stripToWidth();
		}
	}
}
