/*
 * Unchecked exception that reports an element together with the ids of the child elements that
 * were moved, keeping the message and both values for callers to read back.
 */
package de.galbevo.firstspirit.server.storemanagement.exception;

import java.util.List;

public class ChildElementMovedException extends RuntimeException {

	private static final long serialVersionUID = -5999793368856715104L;

	private long _elementId;
	private List<Long> _childIds;

	public ChildElementMovedException(String message, long elementId, List<Long> childId) {
		super(message);
		this._elementId = elementId;
		// The list is stored as passed, so later changes to it by the caller show through
		// getChildIds.
		this._childIds = childId;
	}

	public long getElementId() {
		return _elementId;
	}

	public List<Long> getChildIds() {
		return _childIds;
	}
}
