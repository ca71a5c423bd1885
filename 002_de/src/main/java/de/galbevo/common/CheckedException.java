package de.galbevo.common;

import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Implements a checked Exception that supports a translated message getter as
 * defined by {@link LocalizableError}.
 *
 * @see LocalizableError
 */
public class CheckedException extends Exception implements LocalizableError {

  /** Serial Version UID. */
  private static final long  serialVersionUID = 0L;

  /** For localized error messages. */
  private String             _errorCode;

  public CheckedException() { }

  public CheckedException(final String message) {
    super(message);
  }

  public CheckedException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public void setErrorCode(final String errorCode) {
    _errorCode = errorCode;
  }

  /**
   * Returns the error code; a plain {@link CheckedException} without own error code
   * falls back to the error code of a localizable cause.
   */
  @Override
  public String getErrorCode() {
    // The fallback applies only to this exact class, so a subclass without its own code returns
    // null instead of the code of its cause.
    if (_errorCode == null && getClass() == CheckedException.class && getCause() instanceof LocalizableError) {
      return ((LocalizableError) getCause()).getErrorCode();
    }
    return _errorCode;
  }

  @Override
  public String getLocalizedMessage(final ResourceBundle bundle) {
    String errorCode = getErrorCode();
    String result = null;
    try {
      // getString, not containsKey: some bundles (the client's localization view) cannot list their keys
      result = errorCode != null ? bundle.getString(errorCode) : null;
    } catch (MissingResourceException e) {
      // no text for the code: the plain message is used
    }
    if (result == null) {
      result = getLocalizedMessage();
    }
    // Falls back to toString() when neither the bundle nor the plain message yields any text.
    return result == null ?
        this.toString() :
        result;
  }

  @Override
  public Map<String, Object> getContext() {
    // Uses the same context construction as UncheckedException.
    return UncheckedException.constructContext(this);
  }

  /** Info only? */
  @HideJavaDoc
  @Override
  public boolean isInfoOnly() {
    return false;
  }
}
