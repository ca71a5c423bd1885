package de.galbevo.firstspirit.ui.views;

/**
 * Responsible for the creation of {@link ControlView control views}.
 */
public interface ControlViewFactory
{

	/**
	 * Creates a new view from a model.
	 *
	 * @param model The model
	 * @param contentStore The object the model belongs to.
	 * @param control The control to display
	 *
	 * @return A view for display.
	 */
	ControlView create(final Object model, final Object contentStore, final Control control);
}
