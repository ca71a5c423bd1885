package de.galbevo.firstspirit.server;

/**
 * Thrown if the object is already locked by another session.
 */
public class LockedException extends Exception
{
  private final LockEntry _lockEntry;

  /**
   * Constructs the <b>LockedException</b>.
   *
   * @param lockEntry Lock entry specifying the already locked object.
   */
  public LockedException(LockEntry lockEntry)
  {
    _lockEntry = lockEntry;
  }

  /**
   * Returns the object id that could not be locked.
   */
  public long getObjectId()
  {
    return _lockEntry.getObjectId();
  }

  /**
   * Returns the session the object is locked in.
   */
  public long getSessionId()
  {
    return _lockEntry.getSessionId();
  }

  /**
   * Returns the id of the user that owns the lock.
   */
  public long getUserId()
  {
    return _lockEntry.getUserId();
  }

  /**
   * Returns the matching lock entry.
   * @return LockEntry for the locked object.
   */
  public LockEntry getLockEntry()
  {
    return _lockEntry;
  }
}
