package de.galbevo.firstspirit.ui.gadgets.swing.lists.index.childforms;

import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueCommitting;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueLocking;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormLocking;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.index.DataAccess;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.index.IndexSnippetGridModel;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.index.VirtualRecord;

import java.io.Serializable;
import java.util.NoSuchElementException;

/**
 * Bridges child form locking to the ValueLocking aspect. It also cleans up virtual records in the
 * grid model when they are unlocked.
 */
public class IndexChildFormLocking<D>
		implements ChildFormLocking
{

	/**
	 * The model of the index snippet grid.
	 */
	private final IndexSnippetGridModel<D> _model;

	/**
	 * The DataAccess instance to work on.
	 */
	private final DataAccess<D> _dataAccess;

	/**
	 * The index instance to work on.
	 */
	private final Index _index;

	/**
	 * Creates a new ChildFormLocking offering a bridge to the delegated ValueLocking instance
	 * retrieved from the passed DataAccess instance.
	 *
	 * @param model         The model of the index snippet grid.
	 * @param dataAccess    The DataAccess instance to work on.
	 * @param index         The index instance to work on.
	 */
	public IndexChildFormLocking( IndexSnippetGridModel<D> model, DataAccess<D> dataAccess, Index index )
	{
		this._model = model;
		this._dataAccess = dataAccess;
		this._index = index;
	}

	@Override
	public boolean isLocked( Serializable identifier )
	{
		Index.Record record = this._model.find( identifier );
		// A new virtual record has no stored counterpart to lock, so it counts as locked without
		// asking the delegate.
		if ( record instanceof VirtualRecord && ( (VirtualRecord) record ).isNew() )
		{
			return true; // new records are always treated as locked
		}
		try
		{
			return this.getDelegate().isLocked( this._dataAccess.getData( identifier ) );
		}
		catch ( NoSuchElementException e )
		{
			// nothing to do (the data object is gone)
		}
		// The data object is gone, so the record is reported as unlocked.
		return false;
	}

	@Override
	public void setLock( Serializable identifier, boolean locked ) throws ChildLockException
	{
		// To lock the value at the specified identifier, we need the value object.
		// If that value is gone, no lock can be set.
		try
		{
			// The data is fetched before the model changes. If it is missing, the
			// NoSuchElementException skips all the record handling below.
			D data = this._dataAccess.getData( identifier );
			Index.Record record = this._model.find( identifier );
			// Virtual records are only cleaned up on unlock. Locking leaves the model unchanged.
			if ( !locked && record instanceof VirtualRecord )
			{
				if ( ( (VirtualRecord) record ).isNew() )
				{
					// roll back open changes before unlocking
					ValueCommitting<D> committing = this.getValueCommitting();
					// ValueCommitting is optional here, so if it is absent the virtual record is
					// removed without a rollback.
					if ( committing != null )
					{
						committing.rollback( data );
					}
					// remove the virtual record
					this._model.remove( record );
				}
				else
				{
					// replace the virtual record with a real one created from the index
					Index.Record newRecord = this._index.create( record.getIdentifier() );
					this._model.replace( record, newRecord );
				}
			}
			// The delegate is unlocked after the model cleanup, using the data object fetched at
			// the start.
			this.getDelegate().setLock( data, locked );
		}
		catch ( NoSuchElementException e )
		{
			// nothing to do (the data object is gone)
		}
		catch ( ValueLocking.ValueLockException e )
		{
			// The ValueLocking failure is wrapped so callers only deal with the child form
			// exception type.
			throw new ChildLockException( e );
		}
	}

	/**
	 * Returns the ValueCommitting aspect of the DataAccess instance if it is available.
	 *
	 * @return The ValueCommitting instance, or null if not available.
	 */
	private ValueCommitting<D> getValueCommitting()
	{
		return this._dataAccess.requestAspect( ValueCommitting.TYPE );
	}

	/**
	 * Returns the delegated ValueLocking instance.
	 *
	 * @return The delegated ValueLocking instance.
	 */
	private ValueLocking<D> getDelegate()
	{
		return this._dataAccess.requireAspect( ValueLocking.TYPE );
	}

}
