/*
 * Routes modification and validation status for a child form, addressed by identifier, to the
 * matching record in the grid model. Each method first resolves the identifier with find. An
 * unknown identifier makes isModified report false, and the two notification methods silently do
 * nothing.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.index.childforms;

import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormModifiable;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.index.IndexSnippetGridModel;

import java.io.Serializable;

public class IndexChildFormModifiable
		implements ChildFormModifiable
{

	/**
	 * The model of the index snippet grid.
	 */
	private final IndexSnippetGridModel<?> _model;

	/**
	 * Creates a new ChildFormModifiable instance.
	 *
	 * @param model         The model of the index snippet grid.
	 */
	public IndexChildFormModifiable( IndexSnippetGridModel<?> model )
	{
		this._model = model;
	}

	@Override
	public boolean isModified( Serializable identifier )
	{
		Index.Record record = this._model.find( identifier );
		// The null check short-circuits, so the model's isModified is never called with a missing
		// record.
		return record != null && this._model.isModified( record );
	}

	@Override
	public void onModification( Serializable identifier, boolean modified )
	{
		Index.Record record = this._model.find( identifier );
		if ( record != null )
		{
			// Forwarded only for records still present in the model, so notifications for removed
			// records are dropped.
			this._model.onModification( record, modified );
		}
	}

	@Override
	public void onValidation( Serializable identifier, ValueState valueState )
	{
		Index.Record record = this._model.find( identifier );
		if ( record != null )
		{
			this._model.onValidation( record, valueState );
		}
	}

}
