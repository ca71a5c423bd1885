/*
 * Shared state for the catalog's element popup items: the component whose action map the item
 * models run, the broker used to look up localized labels, and the elements the menu acts on.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog.popup;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.popup.PopupMenuItem;

import java.util.Collection;

import javax.swing.JComponent;

public abstract class BaseElementPopupModel<E> implements PopupMenuItem.Model
{
	private final JComponent _component;
	private final SpecialistsBroker _specialistsBroker;
	private final Collection<E> _elements;

	/**
	 * Package-private, so only classes in this package can extend it.
	 */
	BaseElementPopupModel(final JComponent component, final SpecialistsBroker specialistsBroker, final Collection<E> elements)
	{
		_component = component;
		_specialistsBroker = specialistsBroker;
		_elements = elements;
	}

	public JComponent getComponent()
	{
		return _component;
	}

	public SpecialistsBroker getSpecialistsBroker()
	{
		return _specialistsBroker;
	}

	public Collection<E> getElements()
	{
		return _elements;
	}
}
