/*
 * Immutable record of one lock: project, object, lock type, session and user ids. Equality and
 * hashing use only the project id and object id, so two entries for the same object in the same
 * project are equal even when session, user or type differ.
 */
package de.galbevo.firstspirit.server;

/**
 * Implementation for Lockentries on the SERVER SIDE! (no server -> NO CLIENT SIDE METHOD/STUFF in here!)
 *
 */
public class LockEntryImpl implements LockEntry
{
  private static final long serialVersionUID = 0L;

  private final long _sessionId;
  private final long _userId;
  private final long _objectId;
  private final long _projectId;
  private final LockManager.LockType _objectType;

  public LockEntryImpl(long projectId, long objectId, LockManager.LockType objectType, long sessionId, long userId)
  {
    this._projectId = projectId;
    this._sessionId = sessionId;
    this._userId = userId;
    this._objectId = objectId;
    this._objectType = objectType;
  }

  @Override
  public long getSessionId()
  {
    return _sessionId;
  }

  public long getUserId()
  {
    return _userId;
  }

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
  public LockManager.LockType getObjectType()
  {
    return _objectType;
  }

  @Override
  public boolean equals(final Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o instanceof LockEntryImpl)
    {
      final LockEntryImpl other = (LockEntryImpl) o;
      // Session, user and type are ignored here, so a set or map keyed by entries holds at most
      // one lock per object per project.
      return _projectId == other._projectId && _objectId == other._objectId;
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Each 64-bit id is folded to an int by XOR of its high and low halves, then combined with
    // factor 31; it uses the same two ids as equals, so equal entries hash alike.
    int result = (int) (_objectId ^ (_objectId >>> 32));
    result = 31 * result + (int) (_projectId ^ (_projectId >>> 32));
    return result;
  }

  @Override
  public String toString()
  {
    // Only the object id is printed, e.g. 42 gives "42".
    return Long.toString(_objectId);
  }
}
