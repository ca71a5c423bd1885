/*
 * Runtime exception for a broken reference that records the source element's id and log string
 * together with the target id it points to.
 */
package de.galbevo.firstspirit.access;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

/**
 * Thrown in case of a broken reference
 */
public class ReferenceNotFoundException extends AccessRuntimeException {

	private long _sourceId;
	private String _sourceIdentifier;
	private final long _targetId;

	@HideJavaDoc
	public ReferenceNotFoundException(final String message, final IDProvider source, final long targetId) {
		super(message);
		_targetId = targetId;
		setErrorCode("fs-resource.exception.ReferenceNotFoundException_errorCode");
		// The source is dereferenced here, so a null source ends in a NullPointerException and no
		// exception of this type is built.
		_sourceId = source.getId();
		_sourceIdentifier = AccessImplUtil.getElementLogString(source);
	}

	public long getSourceId() {
		return _sourceId;
	}

	public String getSourceIdentifier() {
		return _sourceIdentifier;
	}

	public long getTargetId() {
		return _targetId;
	}
}
