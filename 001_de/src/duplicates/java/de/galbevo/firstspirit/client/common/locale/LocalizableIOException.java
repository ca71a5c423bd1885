/*
 * IOException that hands every localization concern to a wrapped LocalizableException: descriptor,
 * formatted and default message, headline and recoverable flag are all read from and written to
 * that one object. getMessage(ResourceBundle) adds a bundle lookup on top and falls back to the
 * wrapped default message when no usable pattern exists.
 */
package de.galbevo.firstspirit.client.common.locale;

import java.io.IOException;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizableIOException extends IOException implements Localizable {
  private static final long serialVersionUID = 0;

  private final LocalizableException _exception;

  protected LocalizableIOException(final String descriptor) {
    // Casting null to Void picks the LocalizableException constructor whose second parameter is
    // Void rather than the Map one.
    this(new LocalizableException(descriptor, (Void) null));
  }

  public LocalizableIOException(final String descriptor, final Map<String, String> params) {
    this(new LocalizableException(descriptor, params));
  }

  @SuppressWarnings("WeakerAccess")
  public LocalizableIOException(final LocalizableException localizableException) {
    _exception = localizableException;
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
  public String toFormattedString(String pattern) {
    return _exception.toFormattedString(pattern);
  }

  @Override
  public String getMessage() {
    return _exception.getMessage();
  }

  public String getMessage(ResourceBundle resourceBundle) {
    String msg = null;
    try {
      String pattern = resourceBundle.getString(getDescriptor());
      // A pattern ending in the descriptor counts as untranslated, for example a bundle entry
      // io.failed whose value is just io.failed; that case and a missing key both leave msg null.
      if (!pattern.endsWith(getDescriptor()))
        msg = toFormattedString(pattern);
    } catch (MissingResourceException e) {
      // ignored
    }
    return msg == null ? getMessage() : msg;
  }

  public void setHeadline(final String headline) {
    _exception.setHeadline(headline);
  }

  public String getHeadline() {
    return _exception.getHeadline();
  }

  public void setRecoverable(final boolean recoverable) {
    _exception.setRecoverable(recoverable);
  }

  public boolean isRecoverable() {
    return _exception.isRecoverable();
  }
}
