/*
 * Creates a new IDProviderRenderer on each call and passes it the context it needs for the
 * persistency language and the broker.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;

/**
 * Factory for {@link IDProviderRenderer}.
 */
public class IDProviderRendererFactory implements RendererFactory<IDProviderRenderer> {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IDProviderRenderer create(final RenderContext context) {
		return new IDProviderRenderer(context);
	}
}
