/*
 * IOException that hands its descriptor, formatting, headline and recoverable flag to a wrapped
 * LocalizableException, so a localizable error can pass through IO-throwing signatures.
 */
package de.galbevo.firstspirit.client.common.locale;

import java.io.IOException;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizableIOException extends IOException implements Localizable {
  private static final long serialVersionUID = 0L;

  /**
   * Holds descriptor, parameters, headline and flag; every accessor reads or writes through it.
   */
  private final LocalizableException _exception;

  protected LocalizableIOException(String descriptor) {
        this(new LocalizableException(descriptor));
    }

  public LocalizableIOException(String descriptor, Map<String, String> params) {
        this(new LocalizableException(descriptor, params));
    }

  public LocalizableIOException(LocalizableException localizableException) {
        _exception = localizableException;
    }


  @Override
  public String getDescriptor() {
    return _exception.getDescriptor();
  }

  @Override
  public String toFormattedString(String format) {
    return _exception.toFormattedString(format);
  }

  @Override
  public String getMessage() {
    return _exception.getMessage();
  }

  public String getMessage(ResourceBundle bundle) {
    String message = null;
    try {
      String format = bundle.getString(getDescriptor());
      // A text ending with the descriptor, such as ExtendedResourceBundle's "missing resource key:
      // " placeholder, counts as a missing translation and is not formatted.
      if (!format.endsWith(getDescriptor())) {
        message = toFormattedString(format);
      }
    }
    catch (MissingResourceException exc) {
      // ignored
    }
    // Falls back to the wrapped exception's own message when the key is absent or unresolved.
    return message == null ? getMessage() : message;
  }

  public void setHeadline(String headline) {
    _exception.setHeadline(headline);
  }

  public String getHeadline() {
    return _exception.getHeadline();
  }

  public void setRecoverable(boolean recoverable) {
    _exception.setRecoverable(recoverable);
  }

  public boolean isRecoverable() {
    return _exception.isRecoverable();
  }
}
