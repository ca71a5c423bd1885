/*
 * A cell value that builds its own renderable from a render context.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable.Renderable;

public interface RenderableValue
{
	Renderable<?> createRenderable(final RenderContext context);
}
