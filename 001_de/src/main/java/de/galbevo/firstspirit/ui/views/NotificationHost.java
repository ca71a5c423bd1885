package de.galbevo.firstspirit.ui.views;

import de.galbevo.firstspirit.client.gui.MultiSourceModificationAware;
import de.galbevo.firstspirit.client.gui.MultiSourceValidationAware;

/**
 * Responsible for dispatching notifications.
 */
public interface NotificationHost
{

	/**
	 * Dispatches the <code>onModification</code> call the responsible listeners.
	 *
	 * @param source     The modification source.
	 * @param identifier The identifier of the concrete view causing the modification.
	 */
	void onModification(final MultiSourceModificationAware source, final View.Identifier identifier);

	/**
	 * Dispatches the <code>onValidation</code> call the responsible listeners.
	 *
	 * @param source     The validation's source.
	 * @param identifier The identifier of the concrete view causing the validation.
	 */
	void onValidation(final MultiSourceValidationAware source, final View.Identifier identifier);

	/**
	 * Notifies someone about the given <code>selection</code>.
	 *
	 * @param identifier The identifier of the view the selection has been reported from.
	 */
	void onSelection(final View.Identifier identifier);

	/**
	 * Notifies someone about the invalidation of the given view.
	 *
	 * @param identifier The identifier of the view to be invalidated.
	 */
	void onInvalidation(final View.Identifier identifier);
}
