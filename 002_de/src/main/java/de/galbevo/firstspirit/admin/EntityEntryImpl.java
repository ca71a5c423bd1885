/*
 * Immutable value pairing an entity id with a page reference id, with equality, hashing and
 * ordering over both.
 */
package de.galbevo.firstspirit.admin;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.schedule.GenerateTask;

import java.io.Serializable;

public class EntityEntryImpl implements GenerateTask.EntityEntry, Serializable {

	private static final long serialVersionUID = -2047413051178856310L;

	private final long _entityId;
	private final long _pageRefId;
		
	public EntityEntryImpl(final long entityId, final long pageRefId) {
		super();
		_entityId = entityId;
		_pageRefId = pageRefId;
	}

	@Override
	public long getEntityId() {
		return _entityId;
	}

	@Override
	public long getPageRefId() {
		return _pageRefId;	
	}
	
	@Override
	public int hashCode() {
		return HashCodeBuilder.hash(HashCodeBuilder.hash(-2897359, _entityId), _pageRefId);
	}
	
	@Override
	public boolean equals(final Object o) {
		return o instanceof EntityEntryImpl && _equal((EntityEntryImpl) o);
	}
	
	private boolean _equal(final EntityEntryImpl o) {
		return (_entityId == o._entityId) && (_pageRefId == o._pageRefId);
	}

	/**
	 * Orders by page reference id first, then by entity id: entity 5 on page ref 1 sorts before
	 * entity 2 on page ref 3. It reads the other side through the interface, so it accepts any
	 * EntityEntry, while equals only matches this class.
	 */
	@Override
	public int compareTo(final GenerateTask.EntityEntry o) {
		
		final int pageRefComp = Long.valueOf(_pageRefId).compareTo(o.getPageRefId());
		if (pageRefComp == 0) {
			return Long.valueOf(_entityId).compareTo(o.getEntityId());
		} else {
			return pageRefComp;
		}
	}
	
}
