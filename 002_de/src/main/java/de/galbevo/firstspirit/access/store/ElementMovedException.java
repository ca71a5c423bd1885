package de.galbevo.firstspirit.access.store;

import de.galbevo.common.CheckedException;
import de.galbevo.common.HideJavaDoc;

/**
 * An ElementMovedException is thrown by the store if a interaction with an element is not possible,
 * because the element has been moved (e.g. item in page map was moved in navigation and its page ref object
 * was read via a store query.
 */
public class ElementMovedException extends CheckedException {

	private static final long serialVersionUID = 0L;

	private final long _movedElementId;

	private final long _newParentId;

	@HideJavaDoc
	public ElementMovedException(String message, long moveElementId, long newParentId) {
		super(message);
		_movedElementId = moveElementId;
		_newParentId = newParentId;
	}

	@Override
	public String getErrorCode() {
		// Overridden, so every instance reports this same code, whatever was passed to
		// setErrorCode.
		return "fs-resource.exception.ElementMovedException";
	}

	public long getNewParentId() {
		return _newParentId;
	}

	public long getMovedElementId() {
		return _movedElementId;
	}
}
