/*
 * Creates a new TextRenderer on each call and ignores the render context.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;

/**
 * Factory for {@link TextRenderer}.
 */
public class TextRendererFactory implements RendererFactory<TextRenderer> {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public TextRenderer create(final RenderContext context) {
		return new TextRenderer();
	}
}
