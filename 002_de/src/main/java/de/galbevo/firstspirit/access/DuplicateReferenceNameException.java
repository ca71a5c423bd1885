/*
 * Unchecked exception that reports a reference-name clash, carrying the old UID, a suggested
 * replacement, the attribute concerned and the node id. It also sets a fixed error code through
 * setErrorCode.
 */
package de.galbevo.firstspirit.access;

public class DuplicateReferenceNameException
		extends AccessRuntimeException {

	private static final long serialVersionUID = 7933676627970724736L;

	private final String _suggestion;
	private final String _oldUid;
	private final String _attribute;
	private final long _nodeId;

	public DuplicateReferenceNameException(
			final String message,
			final String oldUid,
			final String suggestion,
			final String attribute,
			final long nodeId) {
		super(message);
		// The error code is set before the suggestion check, so a null suggestion throws
		// NullPointerException only after the superclass and error code are set up.
		this.setErrorCode("fs.exception.DuplicateReferenceNameException_errorCode");
		// suggestion is required; oldUid and attribute may be null.
		if (suggestion == null) {
			throw new NullPointerException();
		}
		_attribute = attribute;
		_oldUid = oldUid;
		_suggestion = suggestion;
		_nodeId = nodeId;
	}

	public String getSuggestion() {
		return _suggestion;
	}

	public String getAttribute() {
		return _attribute;
	}

	public String getOldUid() {
		return _oldUid;
	}

	public long getNodeId() {
		return _nodeId;
	}

}
