package de.galbevo.firstspirit.server;

import java.io.Serializable;

/**
 * Interface for defining objects able to be locked with the {@link LockManager}.
 */
public interface LockEntry extends Serializable
{
  /**
   * Returns the session id of the session that obtained this lock entry.
   * @return Session id of the locking session.
   */
  public long getSessionId();

  /**
   * Returns the user ID of the user that owns the lock.
   * @return user ID.
   */
  public long getUserId();

  /**
   * Returns the id of the locked object.
   * @return id of the object.
   */
  public long getObjectId();

  /**
   * Returns the id of the project of the locked object
   * @return project id of the parent project.
   */
  public long getProjectId();

  /**
   * Returns the type of the object that is locked.
   * @return type of the object.
   */
  public LockManager.LockType getObjectType();
}
