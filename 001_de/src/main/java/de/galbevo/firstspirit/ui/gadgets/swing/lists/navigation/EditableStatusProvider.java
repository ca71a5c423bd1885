package de.galbevo.firstspirit.ui.gadgets.swing.lists.navigation;

/**
 * Functional interface providing a Snippet grid's navigation buttons with the current editable status of the grid.
 */
@FunctionalInterface
public interface EditableStatusProvider
{
	/**
	 * Returns the current editable status of the provider instance.
	 *
	 * @return The current editable status.
	 */
	boolean isEditable();
}
