package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.common.CheckedException;
import de.galbevo.common.StringUtil;

/**
 * This exception is thrown if the revert of an element failed.
 */
public class RevertFailedException extends CheckedException {
  /**
   * Carries the id of the element that failed and the reason, both shown by toString.
   */
  private static final long serialVersionUID = -3938542212025317127L;
  private long _elementId;
  private FailedType _failedType;

  /**
   * Failed type of revert operation.
   */
  public enum FailedType {
    /**
     * If revert of undeleted element was not possible. This is unexpected.
     */
    REVERT_FAILED,
    /**
     * If element was deleted and archived on purpose of deletion and revert operation tried to remove it from
     * archive.
     */
    ELEMENT_ARCHIVED,
    /**
     * Credentials of caller are missing the permissions for their elements.
     */
    MISSING_PERMISSION
  }

  /**
   * Constructs an exception with an explanatory text.
   *
   * @param msg Message containing the (localized) error description.
   * @param id  The element id which was not reverted.
   */
  public RevertFailedException(final String msg, final FailedType failedType, final long id) {
    super(msg);
    _elementId = id;
    _failedType = failedType;
  }

  public RevertFailedException(final String msg, final FailedType failedType, final long id, final Exception e) {
    this(msg, failedType, id);
    // The cause is set after construction, so it must not have been set by the super constructor.
    initCause(e);
  }

  /**
   * Returns the id of the element which was not reverted.
   *
   * @return id of the element
   */
  public long getElementId() {
    return _elementId;
  }


  /**
   * Returns the type of the failed revert operation.
   *
   * @return failed type of operation
   */
  public FailedType getFailedType() {
    return _failedType;
  }

  @Override
  public String toString() {
    final String s = this.getClass().getSimpleName();
    final String message = this.getLocalizedMessage();
    // Example result: "RevertFailedException: msg [id=5, reason=REVERT_FAILED]". The ": msg" part
    // is left out when the message is empty.
    return (StringUtil.isEmpty(message) ? s : s + ": " + message) + " [id=" + _elementId + ", reason=" + _failedType
        + ']';
  }
}
