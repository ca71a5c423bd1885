package de.galbevo.firstspirit.access.store;

import de.galbevo.common.CheckedException;
import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.User;

/**
 * Indicates that a lock could not be acquired on an element.
 */
public class LockException extends CheckedException {
    private static final long serialVersionUID = 7806963522083279339L;

    private final String _loginName;
    private final long _userId;
    private final long _objectId;

    /**
     * Creates a new LockException.
     *
     * @param message a message explaining what caused the exception.
     * @param user    the User holding the lock, if known, or <code>null</code>.
     * @param OID     the Object ID of the locked element.
     */
    public LockException(final String message, final User user, final long OID) {
        this(message, user, OID, null);
    }

    /**
     * Creates a new LockException.
     *
     * @param message a message explaining what caused the exception.
     * @param user    the User holding the lock, if known, or <code>null</code>.
     * @param OID     the Object ID of the locked element.
     * @param cause   an exception that caused this LockException (optional, you can pass null if not applicable)
     */
    public LockException(final String message, final User user, final long OID, final Throwable cause) {
        // The cause is set only when given, because initCause may be called at most once.
        super(message);
        if (cause != null) {
            initCause(cause);
        }

        setErrorCode("fs.exception.LockException");

        // Without a user, the login name is null and the user id is 0, so 0 means that the lock
        // holder is unknown.
        if (user == null) {
            _loginName = null;
            _userId = 0;
        } else {
            _loginName = user.getLoginName();
            _userId = user.getId();
        }

        this._objectId = OID;
    }

    /**
     * Returns the login name of the User holding the lock.
     *
     * @return the login name of the user owning the lock
     */
    public String getUserLoginName() {
        return _loginName;
    }

    /**
     * Returns the id of the User holding the lock.
     *
     * @return the user id owning the lock
     */
    public long getUserId() {
        return _userId;
    }

    /**
     * @return the Object ID of the locked element.
     */
    public long getObjectId() {
        return _objectId;
    }

    /**
     * @return {@code true}
     * @hidden
     */
    @Override
    @HideJavaDoc
    public boolean isInfoOnly() {
        // Lock conflicts are reported as informational rather than as errors.
        return true;
    }
}
