/*
 * Runtime access exception that carries the LockEntry passed at construction, returned unchanged
 * by getLockEntry.
 */
package de.galbevo.firstspirit.server;

import de.galbevo.firstspirit.access.AccessRuntimeException;

public class NotLockedException extends AccessRuntimeException {
  private LockEntry _lockEntry;

  public NotLockedException(final String msg, final LockEntry lockEntry) {
    super(msg);

    _lockEntry = lockEntry;
  }

  public LockEntry getLockEntry() {
    return _lockEntry;
  }
}
