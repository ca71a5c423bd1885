/*
 * Wraps a possibly null colour and turns it into a ColorRenderable on each render request; the
 * context argument is not used.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable.ColorRenderable;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable.Renderable;

import java.awt.Color;

public class ColorValue implements RenderableValue {

	private final Color _color;

	ColorValue(final Color color) {
		_color = color;
	}

	@Override
	public Renderable<?> createRenderable(final RenderContext ctx) {
		return new ColorRenderable(_color, false);
	}
}
