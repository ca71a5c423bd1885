package de.galbevo.firstspirit.ui.gadgets.swing.lists.index.childforms;

import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.ValueCommitting;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormCommitting;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.index.DataAccess;

import java.io.Serializable;

/**
 * Bridges child form commits to the ValueCommitting aspect of the data access. Calls by identifier
 * first resolve the data object through getData.
 */
public class IndexChildFormCommitting
		implements ChildFormCommitting
{

	/**
	 * The DataAccess instance to work on.
	 */
	private final DataAccess<?> _dataAccess;

	/**
	 * Creates a new ChildFormCommitting offering a bridge to the delegated ValueCommitting instance
	 * retrieved from the passed DataAccess instance.
	 *
	 * @param dataAccess    The DataAccess instance to work on.
	 */
	public IndexChildFormCommitting( DataAccess<?> dataAccess )
	{
		this._dataAccess = dataAccess;
	}

	@Override
	public CommentMode getCommentMode()
	{
		// Any delegate comment mode other than REQUIRE or REQUEST maps to NONE.
		switch ( this.getDelegate().getCommentMode() )
		{
			case REQUIRE:
				return CommentMode.REQUIRE;
			case REQUEST:
				return CommentMode.REQUEST;
			default:
				return CommentMode.NONE;
		}
	}

	@Override
	public void commitAll( String commentary )
	{
		this.getDelegate().commitAll( commentary );
	}

	@Override
	public void rollbackAll()
	{
		this.getDelegate().rollbackAll();
	}

	@Override
	public void commit( Serializable identifier, String commentary )
	{
		this.getDelegate().commit( this._dataAccess.getData( identifier ), commentary );
	}

	@Override
	public void rollback( Serializable identifier )
	{
		this.getDelegate().rollback( this._dataAccess.getData( identifier ) );
	}

	/**
	 * Returns the delegated ValueCommitting instance.
	 *
	 * @param <D>   The type of managed data objects.
	 * @return The delegated ValueCommitting instance.
	 */
	private <D> ValueCommitting<D> getDelegate()
	{
		// The aspect is looked up again on every call instead of being cached when the object is
		// built.
		return this._dataAccess.requireAspect( ValueCommitting.TYPE );
	}

}
