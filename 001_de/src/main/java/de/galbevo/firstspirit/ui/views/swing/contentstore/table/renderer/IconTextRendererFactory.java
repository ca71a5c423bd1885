/*
 * Creates a new IconTextRenderer on each call and ignores the render context; RendererFactories
 * registers it under IconTextRenderer.class.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;

/**
 * Factory for {@link IconTextRenderer}.
 */
public class IconTextRendererFactory implements RendererFactory<IconTextRenderer> {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IconTextRenderer create(final RenderContext context) {
		return new IconTextRenderer();
	}
}
