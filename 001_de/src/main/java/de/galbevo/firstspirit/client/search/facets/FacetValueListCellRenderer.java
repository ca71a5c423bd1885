/*
 * Renders facet values in a list with one reused JLabel holding HTML text: an underlined name,
 * coloured by selection, followed by the hit count in grey. Name and icon come from the owning
 * list facet, and an optional bottom line border is switched on through setDrawVerticalLine.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.server.search.FacetValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

class FacetValueListCellRenderer extends JLabel implements ListCellRenderer {

	private static final String SELECTION_FOREGROUND = FsColors.toHexString(FsColors.Generic.BLACKBERRY);
	private static final String INACTIVE_FOREGROUND = FsColors.toHexString(FsColors.Font.LIGHTGREY);
	/**
	 * Two pixels of padding inside a one-pixel light grey line drawn along the bottom edge only.
	 */
	private static final Border CUSTOM_LINE_BORDER =
			BorderFactory.createCompoundBorder(new EmptyBorder(2, 2, 2, 2), new CustomLineBorder(Color.LIGHT_GRAY, 0, 0, 1, 0));
	private final AbstractGuiListFacet _guiListFacet;
	private boolean _drawVerticalLine;

	FacetValueListCellRenderer(final AbstractGuiListFacet guiListFacet) {
		_guiListFacet = guiListFacet;
		setOpaque(false);
	}

	void setDrawVerticalLine(boolean b) {
		_drawVerticalLine = b;
	}

	@Override
	public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
		setOpaque(false);
		// Every cell uses the list's font, plain, at 11 points.
		setFont(list.getFont().deriveFont(Font.PLAIN, 11.0f));

		if (value instanceof FacetValue) {
			final FacetValue facetValue = (FacetValue)value;
			final String displayName = _guiListFacet.getDisplayName(facetValue);
			String color = isSelected ? SELECTION_FOREGROUND : FsColors.toHexString(FsColors.Font.GREY);
			final int count = facetValue.getCount();
			// The count follows the name in brackets, e.g. a count of 5 renders as "name (5)";
			// this fragment also closes the font and underline tags opened below.
			String countHtml = "</font></u>&nbsp;<font color='#A3A3A3'>("+count+")</font>";
			// A value with no hits loses its count and is drawn in light grey, even when it is
			// selected.
			if (count==0){
				countHtml = "";
				color = INACTIVE_FOREGROUND;
			}
			setText("<html><body style='white-space: nowrap;'>&nbsp;<u>" +
					"<font color='"+color+"'>" +displayName +countHtml +"</body></html>");

			setHorizontalTextPosition(SwingConstants.RIGHT);
			setIcon(_guiListFacet.getDisplayIcon(facetValue));
			// The bottom line border is applied only while the flag is on.
			if(_drawVerticalLine){
				setBorder(CUSTOM_LINE_BORDER);
			}
		} else if (value == null) {
			setIcon(null);
			setText("");
		}

		// validate is a no-op below, so this call triggers no layout.
		validate();
		return this;
	}

	/**
	 * The same label is stamped for every cell, as with DefaultListCellRenderer, so layout and
	 * repaint requests on it are dropped and the list paints it directly.
	 */
	@Override
	public void validate() {
		// ignore
	}

	@Override
	public void invalidate() {
		// ignore
	}

	@Override
	public void repaint() {
		// ignore
	}

	@Override
	public void revalidate() {
		// ignore
	}

	@Override
	public void repaint(final long tm, final int x, final int y, final int width, final int height) {
		// ignore
	}

	@Override
	public void repaint(final Rectangle r) {
		// ignore
	}
}
