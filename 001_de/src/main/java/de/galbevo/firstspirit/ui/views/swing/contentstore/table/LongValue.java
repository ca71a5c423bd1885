/*
 * Holds a primitive long and renders it as text via String.valueOf, with no icon and right
 * alignment, ignoring the render context.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable.DefaultRenderable;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable.Renderable;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer.IconTextRenderer;

public class LongValue implements RenderableValue {
	final private long _value;

	public LongValue(final long value) {
		_value = value;
	}

	@Override
	public Renderable<?> createRenderable(final RenderContext ctx) {
		// Right alignment keeps digits of differing lengths lined up.
		return new DefaultRenderable(null, String.valueOf(_value), false, IconTextRenderer.HorizontalAlignment.RIGHT);
	}
}
