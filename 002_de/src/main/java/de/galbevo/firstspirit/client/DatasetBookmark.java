package de.galbevo.firstspirit.client;

import de.galbevo.or.schema.KeyValue;

import java.util.List;

/**
 * Diese Klasse wird verwendet, um einen Verweis auf einen Datensatz
 * in einem <acronym title="FirstSpirit Content Store">FSCS</acronym> (Lesezeichen) zu erstellen.
 *
 * @deprecated
 */
@Deprecated
public class DatasetBookmark implements Bookmark
{
	/**
	 * Serial version.
	 */
	private static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public Long getElementId()
	{
		return _id;
	}

	/** {@inheritDoc} */
	@Override
	public void setElementId( Long id )
	{
		_id = id;
	}

	/**
	 * Ermittelt den korrespondierenden KeyValue.
	 *
	 * @return der KeyValue
	 */
	public KeyValue getKeyValue()
	{
		// A new KeyValue is built on every call from the entity type name and the current values.
		return new KeyValue( _entityTypeName, _values.toArray() );
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription()
	{
		return _description;
	}

	/** {@inheritDoc} */
	@Override
	public void setDescription( String description )
	{
		this._description = description;
	}

	/**
	 * Im Content-Store existiert immer (nur) ein View.
	 * Daher machen Bookmarks für einzelne Views wenig Sinn.
	 */
	@Override
	public String getActiveViewTabName()
	{
		return null;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( !( obj instanceof DatasetBookmark ) ) return false;
		DatasetBookmark bm = (DatasetBookmark) obj;
		// Both bookmarks need a non-null element id here. If the id or the key value differs, the
		// result falls back to identity via Object.equals.
		if( bm.getElementId().equals( this.getElementId() ) && bm.getKeyValue().equals( this.getKeyValue() ) ) return true;
		return super.equals( obj );
	}

	private Long _id;
	private String _description;
	private String _entityTypeName;
	private List<Object> _values;

	/**
	 * Cannot be created from outside this class.
	 */
	private DatasetBookmark() {}
}
