/*
 * Creates a new StateRenderer on each call and ignores the render context; RendererFactories
 * registers it under StateRenderer.class.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderer;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.RenderContext;

/**
 * Factory for {@link StateRenderer}.
 */
public class StateRendererFactory implements RendererFactory<StateRenderer> {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public StateRenderer create(final RenderContext context) {
		return new StateRenderer();
	}
}
