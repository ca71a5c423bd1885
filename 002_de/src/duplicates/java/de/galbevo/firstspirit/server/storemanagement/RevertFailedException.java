package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.CheckedException;
import de.galbevo.common.StringUtil;

/**
 * Indicates that a revert operation can't be executed because of some problem with an element to be reverted.
 */
public class RevertFailedException extends CheckedException {
  private static final long serialVersionUID = -3938542212025317127L;

  /**
   * The reason why a revert operation failed.
   *
   */
  public enum FailedType {
    /**
     * The revert of the element failed.
     */
    REVERT_FAILED,
    /**
     * The element has already been archived or one of the parent element is archived.
     */
    ELEMENT_ARCHIVED,

    /**
     * The user has not the permission to revert the element.
     */
    MISSING_PERMISSION,
  }

  private long _elementId;
  private FailedType _failedType;


  public RevertFailedException(final String msg, final FailedType failedType, final long id) {
    super(msg);
    _elementId = id;
    _failedType = failedType;
  }


  /**
   * Same as the three-argument constructor, with e recorded as the cause through initCause.
   */
  public RevertFailedException(final String msg, final FailedType failedType, final long id, final Exception e) {
    this(msg, failedType, id);
    initCause(e);
  }


  public long getElementId() {
    return _elementId;
  }


  public FailedType getFailedType() {
    return _failedType;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    String s = getClass().getSimpleName();
    String message = getLocalizedMessage();
    // Gives e.g. "RevertFailedException: lock lost [id=42, reason=REVERT_FAILED]", or
    // "RevertFailedException [id=42, reason=REVERT_FAILED]" when the message is empty.
    // getSimpleName makes a subclass print its own name.
    return (!StringUtil.isEmpty(message) ? (s + ": " + message) : s) + " [id=" + _elementId + ", reason=" + _failedType + ']';
  }
}
