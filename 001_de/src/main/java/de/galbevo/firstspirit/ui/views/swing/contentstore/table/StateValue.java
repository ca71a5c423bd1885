/*
 * Cell value holding a fixed state; each createRenderable call wraps that state in a new
 * StateRenderable and ignores the render context.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable.Renderable;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable.State;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.renderable.StateRenderable;

public class StateValue implements RenderableValue
{
	private final State _state;

	/**
	 * Package-private, so instances are made within this package, as StateColumn does.
	 */
	StateValue(final State state)
	{
		_state = state;
	}

	@Override
	public Renderable<?> createRenderable(final RenderContext context)
	{
		return new StateRenderable(_state);
	}
}
