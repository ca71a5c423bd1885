/*
 * Creates a new ColorRenderer on each call and ignores the render context; RendererFactories
 * registers it under ColorRenderer.class.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;

/**
 * Factory for {@link ColorRenderer}.
 */
public class ColorRendererFactory implements RendererFactory<ColorRenderer> {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ColorRenderer create(final RenderContext context) {
		return new ColorRenderer();
	}
}
