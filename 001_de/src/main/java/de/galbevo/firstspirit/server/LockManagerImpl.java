package de.galbevo.firstspirit.server;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.InvalidSessionException;
import de.galbevo.firstspirit.manager.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps the locks of the objects of the projects (store elements, schedule entries, packages, ...) in
 * memory; a lock belongs to a session, an object is locked by at most one session.
 */
public class LockManagerImpl extends AbstractManager implements LockManager {

  private static final Class<LockManagerImpl> LOGGER = LockManagerImpl.class;
  private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=LockManager";

  /** locks by project and object id */
  private final ConcurrentMap<Key, LockEntry> _locks = new ConcurrentHashMap<>();

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Class<?> getManagerInterface() {
    return LockManager.class;
  }

  @Override
  public void startManager() {
    registerMBean(JMX_NAME, ManagerMBean.class, new Manager());
    super.startManager();
  }

  @Override
  public void stopManager() {
    unRegisterMBean(JMX_NAME);
    // Locks live only in memory; stopping the manager drops all of them.
    _locks.clear();
    super.stopManager();
  }

  private static Key key(final long projectId, final long objectId) {
    return new Key(projectId, objectId);
  }

  private long getUserId(final long sessionId) {
    try {
      return getManager(SessionManager.class).getUserID(sessionId);
    } catch (InvalidSessionException e) {
      // An invalid session gets user id -1 instead of failing the lock.
      return -1;
    }
  }

  @Override
  public boolean lock(final LockEntry entry) throws LockedException {
    // putIfAbsent checks and inserts in one atomic step, so of two sessions racing for the same
    // object exactly one gets the lock and the other gets LockedException.
    final LockEntry existing = _locks.putIfAbsent(key(entry.getProjectId(), entry.getObjectId()), entry);
    if (existing == null) {
      return true;
    }
    // The same session locking again gets no exception, but false shows it did not newly acquire
    // the lock. The existing entry and its type stay.
    if (existing.getSessionId() == entry.getSessionId()) {
      // already locked by this session
      return false;
    }
    throw new LockedException(existing);
  }

  @Override
  public void unlock(final LockEntry entry) {
    unlock(entry.getProjectId(), entry.getObjectId(), entry.getSessionId());
  }

  @Override
  public boolean isLocked(final LockEntry entry) {
    return isLocked(entry.getProjectId(), entry.getObjectId(), entry.getSessionId());
  }

  @Override
  public boolean isLockedByAnyone(final LockEntry entry) {
    return isLockedByAnyone(entry.getProjectId(), entry.getObjectId());
  }

  @Override
  public LockEntry getLock(final long projectId, final long objectId) {
    return _locks.get(key(projectId, objectId));
  }

  @Override
  public LockEntry getLock(final LockEntry entry) {
    return getLock(entry.getProjectId(), entry.getObjectId());
  }

  @Override
  public boolean lock(final long projectId, final long objectId, final LockType type, final long sessionId) throws LockedException {
    // The user id is looked up once, at lock time, and kept in the entry.
    return lock(new LockEntryImpl(projectId, objectId, type, sessionId, getUserId(sessionId)));
  }

  @Override
  public void unlock(final long projectId, final long objectId, final long sessionId) {
    final Key key = key(projectId, objectId);
    final LockEntry existing = _locks.get(key);
    // Unlocking an object that is not locked, or is held by another session, does nothing.
    if (existing != null && existing.getSessionId() == sessionId) {
      // The two-argument remove deletes only this very entry, so a lock that another session took
      // in the meantime is kept.
      _locks.remove(key, existing);
    }
  }

  @Override
  public boolean isLocked(final long projectId, final long objectId, final long sessionId) {
    final LockEntry existing = getLock(projectId, objectId);
    return existing != null && existing.getSessionId() == sessionId;
  }

  @Override
  public boolean isLockedByAnyone(final long projectId, final long objectId) {
    return getLock(projectId, objectId) != null;
  }

  /**
   * @throws NotLockedException if the object is not locked by the session
   */
  @Override
  public void checkLock(final long projectId, final long objectId, final long sessionId) throws NotLockedException, InvalidSessionException {
    // Checked first, so an invalid session fails with InvalidSessionException even while its lock
    // entry still exists.
    getManager(SessionManager.class).checkSessionID(sessionId);
    final LockEntry existing = getLock(projectId, objectId);
    if (existing == null || existing.getSessionId() != sessionId) {
      // The existing entry, possibly null, travels with the exception, so the caller can see who
      // holds the lock.
      throw new NotLockedException("object " + objectId + " (project " + projectId + ") is not locked by session " + sessionId, existing);
    }
  }

  /**
   * @return true if the object is locked by the session itself, false if it is not locked
   * @throws LockedException if another session holds the lock
   */
  @Override
  public boolean checkForeignLock(final long projectId, final long objectId, final long sessionId) throws LockedException {
    final LockEntry existing = getLock(projectId, objectId);
    if (existing == null) {
      return false;
    }
    if (existing.getSessionId() != sessionId) {
      throw new LockedException(existing);
    }
    return true;
  }

  @Override
  public void removeLocks(final long projectId) {
    int count = 0;
    // Iterating a ConcurrentHashMap key set never throws ConcurrentModificationException; locks
    // added during the loop may or may not be removed.
    for (final Iterator<Key> iterator = _locks.keySet().iterator(); iterator.hasNext(); ) {
      if (iterator.next()._projectId == projectId) {
        iterator.remove();
        count++;
      }
    }
    if (count > 0) {
      Logging.logInfo(count + " locks of project " + projectId + " removed", LOGGER);
    }
  }

  /**
   * @param forSessionId the session holding the locks, or -1 for all sessions
   * @param withLockTypes the lock types, none for all
   */
  @Override
  public List<LockEntry> getLockedObjects(final long projectId, final long forSessionId, final LockType... withLockTypes) {
    // Null or no types mean all types. EnumSet.copyOf throws on an empty list, hence the separate
    // branch.
    final Set<LockType> types = withLockTypes == null || withLockTypes.length == 0
        ? EnumSet.allOf(LockType.class) : EnumSet.copyOf(Arrays.asList(withLockTypes));
    final List<LockEntry> result = new ArrayList<>();
    // Scans the locks of all projects; the cost grows with the total lock count.
    for (final LockEntry entry : _locks.values()) {
      if (entry.getProjectId() == projectId && (forSessionId == -1 || entry.getSessionId() == forSessionId)
          && types.contains(entry.getObjectType())) {
        result.add(entry);
      }
    }
    return result;
  }

  private static final class Key {
    private final long _projectId;
    private final long _objectId;

    Key(final long projectId, final long objectId) {
      _projectId = projectId;
      _objectId = objectId;
    }

    @Override
    public boolean equals(final Object o) {
      return o instanceof Key && ((Key) o)._projectId == _projectId && ((Key) o)._objectId == _objectId;
    }

    @Override
    public int hashCode() {
      // Uses both ids, like equals, so the same object id in two projects gives distinct keys.
      return 31 * Long.hashCode(_objectId) + Long.hashCode(_projectId);
    }
  }

  public class Manager implements ManagerMBean {
    @Override
    public int getLockCount() {
      // Only an estimate while locks change concurrently.
      return _locks.size();
    }
  }

  public static interface ManagerMBean {
    int getLockCount();
  }
}
