package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;

/**
 * Factory for creating renderers.
 * @param <R> the type of renderer
 */
public interface RendererFactory<R extends Renderer> {
	/**
	 * Creates a new renderer and initializes it with the given render context.
	 * @param context the render context
	 * @return the new renderer
	 */
	R create(RenderContext context);
}
