package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.CheckedException;

/**
 * Indicates that a restore with the given element id could not be done because of the given {@link FailedType failedType}.
 */
public class RestoreFailedException extends CheckedException {

  /**
   * The reason why the restore of an element failed.
   *
   */
  public enum FailedType {

    /**
     * The restore of the element failed.
     */
    RESTORE_FAILED,
    /**
     * The user has not the permission to restore the element.
     */
    MISSING_PERMISSION,
    /**
     * The element cannot be moved as its parent element has vanished from store.
     */
    MISSING_PARENT,
    /**
     * The element is already restored.
     */
    ALREADY_RESTORED,
    /**
     * The element has already been archived or one of the related element is archived
     */
    ELEMENT_ARCHIVED,
  }

  private long _elementId;
  private FailedType _failedType;

  /**
   * The element id and failure reason are set once here; there are no setters.
   */
  public RestoreFailedException(String msg, FailedType failedType, long id) {
    super(msg);
    _elementId = id;
    _failedType = failedType;
  }

  /**
   * Same as the three-argument constructor, with e recorded as the cause through initCause.
   */
  public RestoreFailedException(String msg, FailedType failedType, long id, Exception e) {
    this(msg, failedType, id);
    initCause(e);
  }

  public long getElementId() {
    return _elementId;
  }

  public FailedType getFailedType() {
    return _failedType;
  }
}
