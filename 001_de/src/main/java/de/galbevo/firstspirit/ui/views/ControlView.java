package de.galbevo.firstspirit.ui.views;

import de.galbevo.firstspirit.aspects.Aspectable;

import javax.swing.JComponent;

/**
 * Representation of a view that shall display the grouped views of a control in a tabbed environment.
 */
public interface ControlView extends
	Aspectable
{

	/**
	 * Returns the current component representing the views of the control.
	 *
	 * @return a component representing the current views.
	 */
	JComponent getComponent();

	/**
	 * Returns the identifier of the currently selected view.
	 *
	 * @return the identifier representing the currently selected view.
	 */
	View.Identifier getSelectedView();

	/**
	 * Reloads the views of the control associated with this view.
	 */
	void reload();

	/**
	 * Defines a {@link Request} for the view referenced by the given identifier.
	 *
	 * @param identifier The identifier of the view to define the request for.
	 * @param request A {@link Request} identifying the request to apply.
	 */
	void fileRequest(final View.Identifier identifier, final Request request);

	/**
	 * Represents a request to be executed on a view once it is loaded.
	 */
	interface Request
	{

		/**
		 * Responds to the given view.
		 *
		 * @param view The view to respond to the request.
		 */
		void respond(final View view);
	}
}
