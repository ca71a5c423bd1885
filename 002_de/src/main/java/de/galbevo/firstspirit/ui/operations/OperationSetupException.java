package de.galbevo.firstspirit.ui.operations;

import de.galbevo.common.HideJavaDoc;

/**
 * Will normally thrown when performing an operation where not all required parameters
 * have been satisfied previously.
 * The {@link #getKey()} is meant for internal reference for operation client implementors,
 * while the {@link #getMessage() message} should provide direct information about the problem.
 * <p>
 * Whether the key and/or the message will be translated depends on the action to which this
 * exception is related.
 */
public class OperationSetupException extends RuntimeException {

  /**
   * Fixed serial version so serialized instances stay compatible across builds as long as fields
   * are unchanged.
   */
  private static final long serialVersionUID = 1L;
  private final String _key;

  /**
   * Constructs a new exception with specified key and message
   *
   * @param key     A (translated) key describing the operation setup problem
   * @param message A translated message describing the operation setup problem
   */
  @HideJavaDoc
  public OperationSetupException(final String key, final String message) {
    // The message goes to RuntimeException, so getMessage returns it unchanged; the key is kept
    // apart and never merged into the message text.
    super(message);
    // Key may be null; no check is made and getKey returns whatever was passed.
    _key = key;
  }

  /**
   * Access the key for identifying the problem with the operation setup
   *
   * @return the key as previously passed to the constructor
   */
  public String getKey() {
    return _key;
  }
}
