package de.galbevo.firstspirit.ui.gadgets.swing.lists.index.childforms;

import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContaining;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.NoSuchChildFormException;
import de.galbevo.firstspirit.ui.gadgets.lists.index.IndexAction;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.index.IndexSnippetGridModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Exposes every record of the grid model as a child form. The child form objects are built fresh
 * on each call, not kept.
 */
public class IndexChildFormContaining
		implements ChildFormContaining
{

	/**
	 * The model of the index snippet grid.
	 */
	private final IndexSnippetGridModel<?> _model;

	/**
	 * The action model identifying the supported/relevant ChildForm actions.
	 */
	private final IndexAction.Model _actionStateModel;

	/**
	 * Creates a new ChildFormContaining instance.
	 *
	 * @param model             The model of the index snippet grid.
	 * @param actionStateModel  The action model identifying the supported/relevant ChildForm actions.
	 */
	public IndexChildFormContaining( IndexSnippetGridModel<?> model, IndexAction.Model actionStateModel )
	{
		this._model = model;
		this._actionStateModel = actionStateModel;
	}

	@Override
	public List<ChildForm> getChildForms()
	{
		List<ChildForm> childForms = new ArrayList<ChildForm>();
		// The list follows the model's order at the moment of the call and is empty when the model
		// is empty.
		for ( int i = 0; i < this._model.size(); i++ )
		{
			Index.Record record = this._model.get( i );
			childForms.add( new IndexChildForm( this._model, this._actionStateModel, record ) );
		}
		return childForms;
	}

	@Override
	public ChildForm getChildForm( Serializable identifier ) throws NoSuchChildFormException
	{
		Index.Record record = this._model.find( identifier );
		if ( record != null )
		{
			return new IndexChildForm<>( this._model, this._actionStateModel, record );
		}
		// An unknown identifier is reported as an exception here, never as a null result.
		throw new NoSuchChildFormException( identifier );
	}

}
