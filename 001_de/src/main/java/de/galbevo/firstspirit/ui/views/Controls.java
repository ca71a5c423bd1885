package de.galbevo.firstspirit.ui.views;

import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.ui.views.aspects.selection.SelectionAware;

import java.util.Collection;

/**
 * A collection of utilities for the management of {@link Control controls}.
 */
public enum Controls
{
	/**
	 * An enum with no constants cannot be instantiated, so only the static methods are usable.
	 */
	; //static only utility

	/**
	 * Retrieves a single selected item of the given type from a given control that has a {@link SelectionAware} aspect.
	 *
	 * @param control   A control to retrieve a selected node from.
	 * @param itemClass The type of items that are expected as the selected node.
	 * @param <T>       The generic version of the <code>item type</code>.
	 *
	 * @return The currently single selected <code>element</code> if any single element of the given type is selected. Otherwise <code>null</code>.
	 */
	public static <T> T getSingleSelection(final EditorialViewControlAgent.UIControl control, final Class<T> itemClass)
	{
		final SelectionAware selectionAware = control.getAspect(SelectionAware.TYPE);
		if (selectionAware != null)
		{
			final Collection<Object> selectionItems = selectionAware.getSelection();
			// Empty or multiple selections both yield null, as does a single item of another type
			// or a control without a SelectionAware aspect.
			if (selectionItems.size() == 1)
			{
				final Object selectedItem = selectionItems.iterator().next();
				if (itemClass.isInstance(selectedItem))
				{
					return itemClass.cast(selectedItem);
				}
			}
		}
		return null;
	}
}
