/*
 * Presents one Index.Record as a ChildForm by forwarding its template, form data, ruleset, store
 * type and icon lookups to the shared IndexSnippetGridModel, always passing the record fixed at
 * construction. The identifier comes from the record itself, while autonomy, multi-language
 * support and container type are constant answers. Instances hold only three final references and
 * no state of their own.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.index.childforms;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.lists.index.IndexAction;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.ModelDelegatingSnippetProvider;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.index.IndexSnippetGridModel;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;

class IndexChildForm<D>
		implements ChildForm
{

	/**
	 * The model of the index snippet grid.
	 */
	private final IndexSnippetGridModel<D> _model;

	/**
	 * The action model identifying the supported/relevant ChildForm actions.
	 */
	private final IndexAction.Model _actionStateModel;

	/**
	 * The represented record.
	 */
	private final Index.Record _record;

	/**
	 * Creates a new ChildForm instance.
	 *
	 * @param model             The model of the index snippet grid.
	 * @param actionStateModel  The action model identifying the supported/relevant ChildForm actions.
	 * @param record            The represented record.
	 */
	IndexChildForm( IndexSnippetGridModel<D> model, IndexAction.Model actionStateModel, Index.Record record )
	{
		this._model = model;
		this._actionStateModel = actionStateModel;
		this._record = record;
	}

	@Override
	public Serializable getIdentifier()
	{
		return this._record.getIdentifier();
	}

	@Override
	public boolean isAutonomous()
	{
		return true;
	}

	@Override
	public boolean supportsMultiLanguageContent()
	{
		return true;
	}

	@Override
	public boolean isEditable()
	{
		// Either condition suffices, so a record the model reports as new stays editable even
		// while the EDIT action is disabled.
		return this._actionStateModel.isEnabled( IndexAction.EDIT ) || this._model.isNew( this._record );
	}

	@Override
	public SnippetProvider getSnippetProvider()
	{
		// Snippet text is delegated to the model for this record, and only the icon is overridden
		// to use the record's base icon.
		return new ModelDelegatingSnippetProvider<Index.Record>( this._model, this._record )
		{
			@Override
			public Icon getIcon()
			{
				return IndexChildForm.this._model.getBaseIcon( IndexChildForm.this._record );
			}
		};
	}

	@Override
	public Template getTemplate()
	{
		return this._model.getTemplate( this._record );
	}

	@Override
	public FormData getFormData()
	{
		return this._model.getFormData( this._record );
	}

	@Override
	public Collection<Rule> getRuleset()
	{
		Collection<Rule> ruleset = this._model.getRuleset( this._record );
		// A null ruleset from the model becomes an empty set, so callers of this method never
		// receive null.
		return ruleset != null ? ruleset : Collections.<Rule>emptySet();
	}

	@Override
	public Store.Type getStoreType()
	{
		return this._model.getStoreType( this._record );
	}

	@Override
	public ContainerType getContainerType()
	{
		// Fixed to NONE for every record, whatever the model holds.
		return ContainerType.NONE;
	}

}
