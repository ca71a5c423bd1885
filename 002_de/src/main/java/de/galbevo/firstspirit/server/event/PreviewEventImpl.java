/*
 * Carries one preview event: the session id, the id and store type of the previewed element, a
 * language abbreviation, and an entity id that defaults to -1 and can be set after construction.
 * equals and hashCode both cover all five values, and the hash is computed once and then kept in a
 * field.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.common.util.HashCode;
import de.galbevo.firstspirit.access.store.Store;

/**
 * Implementation class for <tt>PreviewEvent</tt>
 *
 */
public class PreviewEventImpl extends EventImpl implements PreviewEvent {

	// cached hash code, computed lazily
	private int _hashCode = -1;

	private final long _sessionId;
	private final long _id;
	private final Store.Type _store;
	private final String _langAbbreviation;
	/**
	 * -1 means no entity id has been set; toString adds contentId only for values of 0 or more, so
	 * setting 0 still prints it.
	 */
	private long _entityId = -1;

	/**
	 * Creates a new preview event.
	 *
	 * @param sessionId the id of the session
	 * @param id the id of the previewed element
	 * @param store the store type of the previewed element
	 * @param langAbbr the language abbreviation
	 */
	public PreviewEventImpl(long sessionId, long id, Store.Type store, String langAbbr) {
		super(EventType.PREVIEW);
		this._sessionId = sessionId;
		this._id = id;
		this._store = store;
		this._langAbbreviation = langAbbr;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getSessionId() {
		return _sessionId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getPreviewId() {
		return _id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Store.Type getPreviewStore() {
		return _store;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLanguageAbbreviation() {
		return _langAbbreviation;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof PreviewEventImpl) {
			final PreviewEventImpl pe = (PreviewEventImpl) obj;
			if (this._sessionId != pe.getSessionId()) {
				return false;
			}
			if (this._id != pe.getPreviewId()) {
				return false;
			}
			if (this._store != pe.getPreviewStore()) {
				return false;
			}
			// Language abbreviations are compared by content, while the store type is compared by
			// identity.
			if (!this._langAbbreviation.equals(pe.getLanguageAbbreviation())) {
				return false;
			}
			if (this._entityId != pe.getEntityId()) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// -1 marks the hash as not yet computed; a computed hash that itself equals -1 is simply
		// computed again on the next call.
		if (_hashCode == -1) {
			final HashCode code = new HashCode(42) {
				@Override
				protected void append() {
					// Feeds the same five values that equals compares, so equal events get equal
					// hashes.
					append(getSessionId());
					append(getPreviewId());
					append(getPreviewStore());
					append(getLanguageAbbreviation());
					append(getEntityId());
				}
			};
			_hashCode = code.toHashCode();
		}
		return _hashCode;
	}

	@Override
	public String toString() {
		return "PreviewEvent[session=" + _sessionId + ", id=" + _id + ", store=" + _store
			+ (_entityId > -1 ? ", contentId=" + _entityId : "") + ']';
	}

	@Override
	public long getEntityId() {
		return _entityId;
	}

	public void setEntityId(final long entityId) {
		_entityId = entityId;
	}
}
