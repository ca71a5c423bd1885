package de.galbevo.firstspirit.server;

/**
 * Signals that the object with the given id is write-locked.
 *
 */
public class WriteLockedException extends Exception {
  /**
   * Kept final; the exception has no message, so read the id from here.
   */
  private final long _objectId;

  public WriteLockedException(long objectId) {
    this._objectId = objectId;
  }

  public long getObjectId() {
    return _objectId;
  }
}
