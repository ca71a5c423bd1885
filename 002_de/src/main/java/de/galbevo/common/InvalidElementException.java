package de.galbevo.common;

/**
 * Thrown for an invalid element, identified by its UID.
 */
public class InvalidElementException extends UncheckedException {

  /** Serial Version UID. */
  private static final long serialVersionUID = -115075293625703736L;

  private final String _uid;

  /**
   * Constructs a new {@link InvalidElementException} with the specified UID and
   * error code.
   *
   * @param errorCode the error code to set
   * @param uid the UID of the invalid element
   */
  public InvalidElementException(final String errorCode, final String uid) {
      // The UID goes into the message as given, so a null UID reads as 'null'. The error code is
      // set separately and may be null.
      super("Invalid element with UID '" + uid + "'!");
      setErrorCode(errorCode);
      _uid = uid;
  }

  /**
   * Returns the UID of the invalid element
   * @return the UID
   * @see #InvalidElementException(String, String)
   */
  public String getUid() {
    return _uid;
  }

}
