/*
 * Creates a new BooleanRenderer on each call and ignores the render context; RendererFactories
 * registers it under BooleanRenderer.class.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;

/**
 * Factory for {@link BooleanRenderer}.
 */
public class BooleanRendererFactory implements RendererFactory<BooleanRenderer> {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public BooleanRenderer create(final RenderContext context) {
		return new BooleanRenderer();
	}
}
