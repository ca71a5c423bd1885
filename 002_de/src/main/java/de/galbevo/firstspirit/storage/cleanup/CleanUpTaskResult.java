package de.galbevo.firstspirit.storage.cleanup;

import java.io.Serializable;

/**
 * The Result of a {@link CleanUpTask} returned by the
 * {@link StorageCleanUpManager#startCleanUpTask(long, CleanUpTaskParameters)}
 * method.
 * <p/>
 * See Sub-classes for the CleanUpTask specific results
 * (e.g. {@link CleanupRevisionResult}
 *
 * @see StorageCleanUpManager
 * @see CleanUpTaskParameters
 * @see CleanupRevisionResult
 */
public class CleanUpTaskResult implements Serializable {

  private static final long serialVersionUID = 0L;

  /**
   * Counts stay at zero and the interrupted flag stays false until a task sets them.
   */
  private long _entryCount;
  private long _byteCount;
  private boolean _interruped;

  public long getEntryCount() {
    return _entryCount;
  }

  public long getByteCount() {
    return _byteCount;
  }


  /**
   * Package-private unlike the entry-count setter, so only classes in this package can record the
   * byte total.
   */
  void setByteCount(final long byteCount) {
    _byteCount = byteCount;
  }

  public void setEntryCount(long entryCount) {
    _entryCount = entryCount;
  }

  public boolean isInterruped() {
    return _interruped;
  }

  public void setInterruped(final boolean interruped) {
    _interruped = interruped;
  }
}
