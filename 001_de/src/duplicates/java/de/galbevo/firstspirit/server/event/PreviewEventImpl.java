/*
 * Preview event naming a session, a preview id, a store type and a language, plus an optional
 * entity id that is set after construction. Equality covers all five values, and the hash code is
 * computed once and then cached.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.common.util.HashCode;
import de.galbevo.firstspirit.access.store.Store;

public class PreviewEventImpl extends EventImpl implements PreviewEvent
{
	private final long _sessionId;
	private final long _id;
	private final Store.Type _store;
	private final String _langAbbreviation;

	// for caching hashCode()
	private int _hashCode = -1;
	/**
	 * -1 marks that no entity id is set; toString shows the id only when it is above -1.
	 */
	private long _entityId = -1;

	public PreviewEventImpl( final long sessionId, final long id, final Store.Type storeType, final String langAbbr )
	{
		super( EventType.PREVIEW, null );
		_sessionId = sessionId;
		_id = id;
		_store = storeType;
		_langAbbreviation = langAbbr;
	}

	@Override
	public long getSessionId()
	{
		return _sessionId;
	}

	@Override
	public long getPreviewId()
	{
		return _id;
	}

	@Override
	public Store.Type getPreviewStore()
	{
		return _store;
	}

	@Override
	public String getLanguageAbbreviation()
	{
		return _langAbbreviation;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals( final Object obj )
	{
		if ( this == obj ) return true;

		// Only other PreviewEventImpl instances can match. Primitives and the store enum are
		// compared by identity, and the language is compared with equals.
		if ( obj instanceof PreviewEventImpl )
		{
			final PreviewEventImpl previewEvent = (PreviewEventImpl) obj;
			if ( _sessionId != previewEvent.getSessionId() ) return false;
			if ( _id != previewEvent.getPreviewId() ) return false;
			if ( _store != previewEvent.getPreviewStore() ) return false;
			if ( !_langAbbreviation.equals( previewEvent.getLanguageAbbreviation() ) ) return false;
			if(_entityId != previewEvent.getEntityId())
			{
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// -1 doubles as the not-yet-computed marker, so a real hash of -1 is simply recomputed on
		// every call.
		if ( _hashCode == -1 )
		{
			final HashCode hashCode = new HashCode( 42 )
			{
				@Override
				protected void append()
				{
					// Values are fed in a fixed order: session, preview id, store, language, then
					// entity id.
					fs_access_091( getSessionId() );
					fs_access_091( getPreviewId() );
					fs_access_032( getPreviewStore() );
					fs_access_032( getLanguageAbbreviation() );
					fs_access_091(getEntityId());
				}
			};
			_hashCode = hashCode.toHashCode();
		}
		return _hashCode;
	}

	@Override
	public String toString()
	{
		return "PreviewEvent[" + "session=" + _sessionId + ", id=" + _id + ", store=" + _store + ( _entityId > -1 ? "contentId=" + _entityId : "" ) + ']';
	}

	@Override
	public long getEntityId()
	{
		return _entityId;
	}

	public void setEntityId(long entityId)
	{
		_entityId = entityId;
	}
}
