package de.galbevo.firstspirit.client.common.locale;

import java.util.Map;

/**
 * A {@link RuntimeException} that implements the interface {@link Localizable}.
 *
 * @see Localizable
 */
public class LocalizableRuntimeException extends RuntimeException implements Localizable {
  private static final long serialVersionUID = 5820811942699012550L;

  /**
   * Holds headline, parameters and recoverable flag; all accessors delegate here.
   */
  private final LocalizableException _exception;

  protected LocalizableRuntimeException(String descriptor) {
        this(new LocalizableException(descriptor));
    }

  /**
   * Constructs a new LocalizableRuntimeException.
   * The underlying {@link LocalizableException localizable exception} has no cause.
   *
   * @param descriptor Key for the lookup in the locale-specific {@link java.util.ResourceBundle}.
   * @param params The field substituters.
   */
  public LocalizableRuntimeException(String descriptor, Map<String, String> params) {
        this(new LocalizableException(descriptor, params));
    }

  /**
   * Constructs a new LocalizableRuntimeException with cause.
   *
   * @param descriptor Key for the lookup in the locale-specific {@link java.util.ResourceBundle}.
   * @param params The field substituters.
   * @param cause The original {@link Throwable cause} of this exception.
   */
  public LocalizableRuntimeException(String descriptor, Map<String, String> params, Throwable cause) {
        this(new LocalizableException(descriptor, params, cause));
    }

  public LocalizableRuntimeException(LocalizableException localizableException) {
    // Takes over the wrapped exception's cause, so stack traces show the real cause, not the
    // wrapper.
    super(localizableException.getCause());
    _exception = localizableException;
  }

  protected LocalizableException getException() {
    return _exception;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescriptor() {
    return _exception.getDescriptor();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toFormattedString(String format) {
    return _exception.toFormattedString(format);
  }

  @Override
  public String getMessage() {
    // Subclasses like CheckedException supply a formatted default message through this delegation.
    return _exception.getMessage();
  }

  /**
   * @see #getHeadline()
   */
  public void setHeadline(String headline) {
        _exception.setHeadline(headline);
    }

  /**
   * Retrieve the headline of this {@link Localizable}.
   * Default headline is "error006".
   */
  public String getHeadline() {
    return _exception.getHeadline();
  }

  public void setRecoverable(boolean recoverable) {
    _exception.setRecoverable(recoverable);
  }

  /**
   * @return <code>true</code> iff the occurred exception was recoverable. Default is true (unless explicitly set to false) at this point.
   */
  public boolean isRecoverable() {
    return _exception.isRecoverable();
  }
}
