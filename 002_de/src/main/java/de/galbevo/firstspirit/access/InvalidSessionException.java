package de.galbevo.firstspirit.access;

/**
 * Use this exception class to throw exception when dealing with access sessions.<p/>
 * Access sessions of any subclass should be invalidated once it is detected that the underlying connection has been lost.
 * If, while invalidating the session, a severe error is detected e.g. a bad or inconsistent state of the store cache, this exception
 * may be thrown immediately!
 *
 * @see de.galbevo.firstspirit.access.Connection
 * @see de.galbevo.firstspirit.store.access.AbstractStoreAccessSession
 */
public class InvalidSessionException extends AccessRuntimeException {
	/**
	 * Fixed version for serialization of this exception, which carries only a message, an error
	 * code and the session id.
	 */
	private static final long serialVersionUID = 1L;

    final long _sessionId;

    /**
     * The error code is set right after the super call, so every instance carries the same
     * localizable key along with the session id.
     */
    public InvalidSessionException(final String message, final long sessionId) {
        super(message);
		setErrorCode("fs.exception.InvalidSessionException_errorCode");

		_sessionId = sessionId;
	}

	/**
	 * Returns the id of the invalid session.
	 * This id is either a hash code of the session itself or the id of
	 * the session as given by the server.
	 */
    public long getSessionId() {
        return _sessionId;
    }
}
