/*
 * Generic lock entry that stores the project, object id, lock type, session and user exactly as
 * given to its constructor.
 */
package de.galbevo.firstspirit.server;

public class LockEntryImpl implements LockEntry {
    private static final long serialVersionUID = 0;
    private final long _sessionId;
    private final long _userId;
    private final long _objectId;
    private final long _projectId;
    private final LockManager.LockType _objectType;

    public LockEntryImpl( final long projectId, final long objectId, final LockManager.LockType objectType, final long sessionId, final long userId ) {
        _projectId = projectId;
        _sessionId = sessionId;
        _userId = userId;
        _objectId = objectId;
        _objectType = objectType;
    }

    @Override
    public long getSessionId()
    {
        return _sessionId;
    }

    @Override
    public long getUserId()
    {
        return _userId;
    }

    @Override
    public long getObjectId()
    {
        return _objectId;
    }

    @Override
    public long getProjectId()
    {
        return _projectId;
    }

    @Override
    public LockManager.LockType getObjectType() {
        return _objectType;
    }

    /**
     * Identity is the project plus the object id only; type, session and user are ignored, and an
     * entry that is not a LockEntryImpl is never equal.
     */
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o instanceof LockEntryImpl) {
            final LockEntryImpl other = (LockEntryImpl) o;
            return this._projectId == other._projectId && this._objectId == other._objectId;
        }
        return false;
    }

    /**
     * Folds each 64-bit id into 32 bits by xoring its halves; object 2 in project 1 gives 31*2+1 =
     * 63.
     */
    public int hashCode() {
        int result;
        result = (int) (this._objectId ^ (this._objectId >>> 32));
        result = 31 * result + (int) (this._projectId ^ (this._projectId >>> 32));
        return result;
    }

    /**
     * Shows only the object id, so entries from different projects print alike.
     */
    @Override public String toString() {
        return Long.toString(_objectId);
    }
}
