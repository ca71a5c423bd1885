package de.galbevo.firstspirit.common.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Objects of this class represent a line at each side of an object.
 */
public class MutableLineBorder implements Border {
	/**
	 * This same Insets object is returned by getBorderInsets. setThickness mutates it in place
	 * rather than replacing it.
	 */
	Insets _insets;
	Color _frameColor;

	/**
	 * Constructs a new object with the given attributes.
	 *
	 * @param frameColor the color of the border
	 * @param thickness the size/thickness of the border
	 */
	public MutableLineBorder(final Color frameColor, final int thickness) {
		this(frameColor, thickness, thickness, thickness, thickness);
	}

	/**
	 * Constructs a new object with the given attributes.
	 *
	 * @param frameColor the color of the border
	 * @param top size/thickness of the border on top of the object
	 * @param left size/thickness of the border at left side of the object
	 * @param bottom size/thickness of the border at bottom of the object
	 * @param right size/thickness of the border at right side of the object
	 */
	public MutableLineBorder(final Color frameColor, final int top, final int left, final int bottom, final int right) {
		this._frameColor = frameColor;
		this._insets = new Insets(top, left, bottom, right);
	}

	/**
	 * Sets the color of the border of the object
	 *
	 * @param frameColor the color of the border of the object
	 */
	public void setFrameColor(final Color frameColor) {
		this._frameColor = frameColor;
	}

	/**
	 * Returns color of the border of the object
	 *
	 * @return the color of border of the object
	 */
	public Color getFrameColor() {
		return this._frameColor;
	}

	/**
	 * Returns the size/thickness of the border of the object
	 *
	 * @return the size/thickness of border of the object
	 */
	public int getThickness() {
		// Reports only the top side. The other sides may differ after the four-value setter.
		return this._insets.top;
	}

	/**
	 * Sets the size/thickness of the border of the object. The size of all sides is set to the given value.
	 *
	 * @param thickness the size/thickness of the border of the object.
	 */
	public void setThickness(final int thickness) {
		setThickness(thickness, thickness, thickness, thickness);
	}

	/**
	 * Sets the size/thickness of the border of the object. The size of each side is set to the given value.
	 *
	 * @param top size/thickness of the border on top of the object
	 * @param left size/thickness of the border at left side of the object
	 * @param bottom size/thickness of the border at bottom of the object
	 * @param right size/thickness of the border at right side of the object
	 */
	public void setThickness(final int top, final int left, final int bottom, final int right) {
		this._insets.set(top, left, bottom, right);
	}

	// Implementation of Border interface

	public Insets getBorderInsets(final Component c) {
		return this._insets;
	}

	public boolean isBorderOpaque() {
		// True because paintBorder fills every inset area completely with the frame color.
		return true;
	}

	public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height) {
		g.setColor(this._frameColor);
		// Left and right strips span the full height and top and bottom span the full width, so
		// the corners are painted twice. With width 10, height 6 and thickness 1, the bottom strip
		// is 10x1 at y + 5.
		g.fillRect(x, y, this._insets.left, height);
		g.fillRect(x, y, width, this._insets.top);
		g.fillRect(x, y + height - this._insets.bottom, width, this._insets.bottom);
		g.fillRect(x + width - this._insets.right, y, this._insets.right, height);
	}
}
