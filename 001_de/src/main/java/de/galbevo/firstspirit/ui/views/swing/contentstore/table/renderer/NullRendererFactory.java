/*
 * Creates a new NullRenderer on each call and ignores the render context; it also serves the
 * preparing placeholder.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;

/**
 * Factory for {@link NullRenderer}.
 */
public class NullRendererFactory implements RendererFactory<NullRenderer> {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public NullRenderer create(final RenderContext context) {
		return new NullRenderer();
	}
}
