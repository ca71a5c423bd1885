package de.galbevo.firstspirit.ui.common.swing.snippet.renderer;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.FlatTreeUI;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.ui.common.swing.snippet.Highlights;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGridModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Public stateless helper to provide view functionality (color coding and highlighting) for snippet renderers.
 */
public enum Snippets {;
	public static final Color MOUSE_OVER_BACKGROUND = new Color(0xf7f8fa);
	public static final Color FOCUS_COLOR = FsColors.Font.GREY;
	public static final Stroke FOCUS_STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{2, 1}, 0);

	/**
	 * Getter for {@link Color} of border.
	 *
	 * @param <T>   object type
	 * @param model snippets model
	 * @param item  data item
	 * @return item colour, or {@link FsColors.Generic#GLOBALSTORE_COLOR} if the model returns {@code null}
	 */
	public static <T> Color getBarColor(final SnippetGridModel<T> model, final T item) {
		final Color color = model.getBorderColor(item);
		// Items without a model color get the global store color.
		return color != null ? color : FsColors.Generic.GLOBALSTORE_COLOR;
	}

	public static Color getBarColor(final Store.Type storeType) {
		return FsColors.Generic.getColor(storeType);
	}

	/**
	 * A null store type falls back to the global store.
	 */
	public static Color getBackground(Store.Type storeType) {
		if (storeType == null)
			storeType = Store.Type.GLOBALSTORE;

		return GUIResources.getColor(storeType, "basic");
	}

	/**
	 * Getter for {@link Color} of background indicating:<br/>
	 * &nbsp;&nbsp;<code>selected</code><br/>
	 * or<br/>
	 * &nbsp;&nbsp;<code>hovered</code><br/>
	 * else transport given <code>color</code>.
	 *
	 * @param selected  selected state
	 * @param mouseOver hover state
	 * @param color     snippet color (may be null)
	 * @return desaturated color if a color is given and the snippet is selected or hovered, otherwise the given color;
	 *         without a color the selection or hover background, otherwise {@code null}
	 */
	public static Color getBackground(final boolean selected, final boolean mouseOver, final Color color) {
		if (color != null) {
			if (selected) {
				return desaturate(color, 0.75D);
			} else if (mouseOver) {
				return desaturate(color, 0.65D);
			} else {
				return color;
			}
		} else {
			if (selected) {
				return FlatTreeUI.SELECTION_BACKGROUND;
			} else if (mouseOver) {
				return FlatTreeUI.HOVER_BACKGROUND;
			}
		}

		return null;
	}

	private static Color desaturate(final Color from, final double progress) {
		// Moves each channel toward the channel average by the given fraction.
		final int average = (from.getRed() + from.getGreen() + from.getBlue()) / 3;
		// E.g. red 200 with average 100 and 0.75 yields 200 - 75 = 125.
		final int r = from.getRed() - (int) ((from.getRed() - average) * progress);
		final int g = from.getGreen() - (int) ((from.getGreen() - average) * progress);
		final int b = from.getBlue() - (int) ((from.getBlue() - average) * progress);
		return new Color(r, g, b);
	}

	/**
	 * Highlights given value with given {@link de.galbevo.firstspirit.client.gui.util.GuiUtil#HIGHLIGHT_SPAN}.
	 *
	 * @param value      value to manipulate
	 * @param highlights highlights providing the pattern to mark
	 * @return manipulated {@link String} (enclosed in {@link de.galbevo.firstspirit.client.gui.util.GuiUtil#HIGHLIGHT_SPAN})
	 */
	public static String highlight(final String value, final Highlights highlights) {
		Pattern pattern = highlights.getPattern();
		// Empty values are returned unchanged and never go to the matcher.
		if (!value.isEmpty() && pattern != null) {
			Matcher matcher = pattern.matcher(value);
			// The pattern needs a capturing group 1, because the replacement refers to $1.
			return matcher.replaceAll(GuiUtil.HIGHLIGHT_SPAN + "$1</span>");
		}

		return value;
	}
}
