/*
 * Forwards every status, logging, id-mapping and attribute call to the ImportContext passed to the
 * constructor, presenting that context through the IdContext interface. It keeps no state of its
 * own beyond that one reference.
 */
package de.galbevo.firstspirit.server.export;

import de.galbevo.common.util.Dict;

@SuppressWarnings("UnnecessaryFullyQualifiedName")
public class IdContextImpl implements IdContext {
	private final ImportContext _importContext;

	public IdContextImpl(final ImportContext importContext) {
		_importContext = importContext;
	}

	public void setStatus(final String status) {
		_importContext.setStatus(status);
	}

	@SuppressWarnings("UnusedDeclaration")
	public void setStatus(final String status, final boolean writeStatusToLog) {
		_importContext.setStatus(status, writeStatusToLog);
	}

	public void addOldId(final long id) {
		_importContext.addOldId(id);
	}

	/**
	 * Any IdMappingException thrown by the wrapped context's addId reaches the caller unchanged.
	 */
	public void addId(final long oldId, final long newId) throws IdMappingException {
		_importContext.addId(oldId, newId);
	}

	@Override
	public long getNewId(final long oldId) {
		return _importContext.getNewId(oldId);
	}

	/**
	 * forceNewId is passed through as is; the context alone decides how it changes the lookup.
	 */
	public long getNewId(final long oldId, final boolean forceNewId) {
		return _importContext.getNewId(oldId, forceNewId);
	}

	@Override
	public void log(final String message) {
		_importContext.log(message);
	}

	@SuppressWarnings("unchecked")
	public Dict<Long, Long> getIdMapping() {
		return (Dict<Long, Long>) _importContext;
	}

	@Override
	public Object getAttribute(final String name) {
		return _importContext.getAttribute(name);
	}
}
