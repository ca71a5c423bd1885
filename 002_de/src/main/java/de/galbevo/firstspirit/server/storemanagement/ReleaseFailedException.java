package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.CheckedException;

/**
 * Indicates that a release with the given element id could not be done because of the given {@link FailedType failedType}.
 */
public class ReleaseFailedException extends CheckedException {
	/**
	 * The reason why the release of an element failed.
	 */
	public enum FailedType {
		/**
		 * The element could not be locked.
		 */
		LOCK_FAILED,
		/**
		 * The user has not the permission to release the element.
		 */
		MISSING_PERMISSION,
		/**
		 * The release of the element failed.
		 */
		RELEASE_FAILED,
		/**
		 * The element has a parent element that can never be released.
		 */
    NEVER_RELEASED_DEPENDENT_NODE,
    /**
     * The element is invalid
     */
    VALIDATION_FAILED
	}

	private final long _elementId;
	private final FailedType _failedType;

	/**
	 * The element id and failure reason are fixed at construction.
	 */
	public ReleaseFailedException(String msg, FailedType failedType, long id) {
		super(msg);
		_elementId = id;
		_failedType = failedType;
	}

	/**
	 * Same as the three-argument constructor, with e recorded as the cause through initCause.
	 */
	public ReleaseFailedException(String msg, FailedType failedType, long id, Exception e) {
		this(msg, failedType, id);
		initCause(e);
	}

	public long getElementId() {
		return _elementId;
	}

	public FailedType getFailedType() {
		return _failedType;
	}

  @Override
  public String getErrorCode() {
    // Maps each failure reason to a message key. The default key covers any reason not listed
    // here.
    switch (_failedType){
      case LOCK_FAILED:
        return "fs.exception.ReleaseFailedException_MsgLock";
      case MISSING_PERMISSION:
        return "fs.exception.ReleaseFailedException_MsgPermisssion";
      case RELEASE_FAILED:
        return "fs.exception.ReleaseFailedException_MsgRelease";
      case NEVER_RELEASED_DEPENDENT_NODE:
        return "fs.exception.ReleaseFailedException_MsgDependent";
      case VALIDATION_FAILED:
        return "fs.exception.ReleaseFailedException_MsgValidation";
      default:
        return "fs.exception.ReleaseFailedException_Msg";
    }
  }
}
