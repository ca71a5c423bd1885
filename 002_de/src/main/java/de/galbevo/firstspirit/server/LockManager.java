package de.galbevo.firstspirit.server;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.access.InvalidSessionException;

import java.util.List;

/**
 * Manages the locks in FirstSpirit's database for project based objects.
 * <p>
 * Locks for represntative objects and object id's from the database have to be
 * corresponding to a project and a session. Thus, though there can't be two identical
 * locks placed, an object can be locked in different sessions including other projects.
 * For more information on locks see {@link de.galbevo.firstspirit.access.Transaction}.
 */
@PublicManager
public interface LockManager {

  /**
   * Types of locks that can be managed with this interface.
   */
  String NAME = "LockManager";

  /**
   * Types of locks that can be managed with this locking interface.
   */
  enum LockType {
    STORE_ELEMENT,
    PROJECT,
    SCHEDULE_ENTRY,
    SCHEDULE_TASK_TEMPLATE,
    PACKAGE,
    TASK,
    DATASET
  }

  /**
   * Creates and stores a lock entry for a database object id with the
   * specified {@link LockType} and session.
   *
   * @param entry Entry to store and lock.
   * @return whether the lock was placed.
   * @throws de.galbevo.firstspirit.server.LockedException
   *          Already locked by another session.
   */
  boolean lock(LockEntry entry) throws LockedException;

  /**
   * Removes the given lock for the matching project id/object/type.
   *
   * @param entry Entity to remove the lock from.
   */
  void unlock(LockEntry entry);

  /**
   * Determines whether the given lock entry is current and
   * valid in this session.
   *
   * @param entry LockEntry that shall be checked.
   * @return {@code true} if the lock is placed in the current session, {@code false} otherwise.
   */
  boolean isLocked(LockEntry entry);

  /**
   * Determines whether the given lock entry is locked by anyone.
   * @param entry lockEntry that shall be checked.
   * @return {@code true} if the lock is placed in any session.
   */
  boolean isLockedByAnyone(LockEntry entry);

  /**
   * Returns the lock for the specified object in the specified project.
   *
   * @param projectId Id of the project with the object.
   * @param objectId  Id of the object.
   * @return LockEntry of the object or {@code null} if not locked or the lock is placed
   *         in another session.
   */
  LockEntry getLock( long projectId, long objectId );

  /**
   * Returns the lock for the specified lockentry placed.
   * @param entry Identifies the object and its state.
   * @return {@code null} if the object is not locked, else the lock.
   */
  LockEntry getLock(LockEntry entry);

  /**
   * Creates and stores a lock for a database object id with the specified {@link LockType}
   * and session.
   * <p>
   * The locked state is stored with the project id and the type of lock.
   * This enables tracking of locks.
   *
   * @param projectId Project to place the lock to.
   * @param objectId  Object id to place the lock to.
   * @param type      Type of the object to lock.
   * @param sessionId Session the lock is placed in.
   * @return whether the lock was placed.
   * @throws de.galbevo.firstspirit.server.LockedException
   *          Already locked by another session.
   */
  boolean lock(long projectId, long objectId, LockType type, long sessionId) throws LockedException;

  /**
   * Removes the given lock for the matching project id/object id for the session.
   *
   * @param projectId Project to remove the lock from.
   * @param objectId  Object id to remove the lock from.
   * @param sessionId Session to remove the lock from.
   */
  void unlock(long projectId, long objectId, long sessionId);

  /**
   * Determines whether the given object is locked in the session specified.
   *
   * @param projectId Project to check for a lock.
   * @param objectId  Object id to check for a lock.
   * @param sessionId Session the lock is placed in.
   * @return {@code true} if the lock is placed in this session, {@code false} otherwise.
   */
  boolean isLocked(long projectId, long objectId, long sessionId);

  /**
   * Determines whether the given object is locked by anyone (i.e. in any session).
   *
   * @param projectId Project to check for a lock.
   * @param objectId  Object id to check for a lock.
   * @return  {@code true} if the lock is placed in any session, {@code false} otherwise.
   */
  boolean isLockedByAnyone(long projectId, long objectId);

  /**
   * Checks whether the given object is locked.
   *
   * @param projectId Project to check for a lock.
   * @param objectId  Object id to check for a lock.
   * @param sessionId Session the object is locked in.
   * @throws de.galbevo.firstspirit.server.NotLockedException
   *          If the specified object is not locked.
   * @throws de.galbevo.firstspirit.access.InvalidSessionException
   *          If the object is not locked in the current session.
   */
  void checkLock( long projectId, long objectId, long sessionId ) throws NotLockedException, InvalidSessionException;

  /**
   * Checks whether an object is not locked based on its id and project.
   *
   * @param projectId     the project id.
   * @param objectId      the object id.
   * @param sessionId      the session id that should be checked against
   * @return {@code true} if the object is locked in that project in the specified session, else {@code false}
   * @throws de.galbevo.firstspirit.server.LockedException If the specified object is locked in a different session.
   */
  boolean checkForeignLock(long projectId, long objectId, long sessionId) throws LockedException;

  /**
   * Removes all locks for a specified project.
   *
   * @param projectId Project to remove the locks from.
   */
  void removeLocks(long projectId);

  /**
   * Returns a list of {@link LockEntry}s for all objects locked in project and all sessions.
   *
   * @param projectId         Id of the project that the objects must belong to.
   * @param forSessionId      Session for which the objects must be locked or <code>0</code> for any session.
   * @param withLockTypes     List of {@link LockType} for filtering.
   *                          Only objects with types in this list are returned.
   * @return A list of lock entries for all locked objects.
   */
  List<LockEntry> getLockedObjects(long projectId, long forSessionId, LockType... withLockTypes);
}
