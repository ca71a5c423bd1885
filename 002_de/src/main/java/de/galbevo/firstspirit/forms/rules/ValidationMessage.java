package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import java.io.Serializable;

/**
 * The message of a {@link ValidationFact} in one language.
 */
@GwtCompatible
public class ValidationMessage implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Both values are stored as given, without checks; null is kept.
   */
  private final String _lang;
  private final String _message;

  /**
   * Private; instances come from on(lang, message).
   */
  private ValidationMessage(final String lang, final String message) {
    _lang = lang;
    _message = message;
  }

  /**
   * @param lang the language abbreviation, or {@link Validation#DEFAULT_LANGUAGE_KEY}
   * @param message the message text
   * @return a new message
   */
  public static ValidationMessage on(final String lang, final String message) {
    return new ValidationMessage(lang, message);
  }

  public String getLang() {
    return _lang;
  }

  public String getMessage() {
    return _message;
  }
}
