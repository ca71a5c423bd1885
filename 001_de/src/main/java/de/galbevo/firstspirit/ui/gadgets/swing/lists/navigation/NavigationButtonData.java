/*
 * Mutable holder that collects the four arguments for constructing a NavigationButton. Setters are
 * public, while the editable-status and broker getters are package-private, so those two values
 * are read only inside this package.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.navigation;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.AbstractListsSnippetGridModel;

/**
 * Every field starts as null and is never checked here. The NavigationButton constructor rejects
 * any value left unset via Objects.requireNonNull.
 */
public class NavigationButtonData<T>
{
	/**
	 * The shared T ties the model's card type to the grid's card type, so cards selected in the
	 * grid can be located and moved in the model.
	 */
	private AbstractListsSnippetGridModel<?, T> _model;
	private SnippetGrid<T>           _snippetGrid;
	private EditableStatusProvider   _editableStatusProvider;
	private SpecialistsBroker        _specialistsBroker;

	public AbstractListsSnippetGridModel<?, T> getModel()
	{
		return _model;
	}

	public void setModel( AbstractListsSnippetGridModel<?, T> model )
	{
		this._model = model;
	}

	public SnippetGrid<T> getSnippetGrid()
	{
		return _snippetGrid;
	}

	public void setSnippetGrid( SnippetGrid<T> snippetGrid )
	{
		this._snippetGrid = snippetGrid;
	}

	EditableStatusProvider getEditableStatusProvider()
	{
		return _editableStatusProvider;
	}

	public void setEditableStatusProvider( EditableStatusProvider editableStatusProvider )
	{
		this._editableStatusProvider = editableStatusProvider;
	}

	SpecialistsBroker getSpecialistBroker()
	{
		return _specialistsBroker;
	}

	public void setSpecialistBroker( SpecialistsBroker specialistsBroker )
	{
		this._specialistsBroker = specialistsBroker;
	}
}
