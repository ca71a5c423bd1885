/*
 * Holds one validation outcome: a validity flag, a scope and messages keyed by language,
 * optionally wrapping a cause whose flag and scope it copies. Message lookup falls back to the "*"
 * key, and equality and hashing look only at scope and messages.
 */
package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.firstspirit.forms.rules.Rule.Scope;

import java.io.Serializable;
import java.util.Map;

/**
 * Data object that holds a validation state per scope for localized messages.
 */
@GwtCompatible
public final class Validation implements Serializable {

  /**
   * Default language key that is used if no key is given.
   */
  public static final String DEFAULT_LANGUAGE_KEY = "*";
  private static final long serialVersionUID = 1L;

  private final boolean _valid;
  private final Scope _scope;
  private final Map<String, String> _messages;
  private final Validation _cause;

  public Validation(final boolean valid, final Scope scope, final Map<String, String> messages) {
    _valid = valid;
    _scope = scope;
    _messages = messages;
    _cause = null;
  }

  /**
   * Takes validity and scope from the cause but uses the given names as messages, so the cause
   * must be non-null.
   */
  public Validation(final Map<String, String> names, final Validation cause) {
    _valid = cause.isValid();
    _scope = cause.getScope();
    _messages = names;
    _cause = cause;
  }

  public boolean isValid() {
    return _valid;
  }

  public Scope getScope() {
    return _scope;
  }

  public Validation getCause() {
    return _cause;
  }

  /**
   * For example, if "de" is missing but "*" is present, the "*" message is returned; the result is
   * null when the map is null or neither key exists.
   */
  public String getMessage(final String lang) {
    String message = null;
    if (_messages != null) {
      message = _messages.get(lang);
      if (message == null && !DEFAULT_LANGUAGE_KEY.equals(lang)) {
        // fall back to default message
        message = _messages.get(DEFAULT_LANGUAGE_KEY);
      }
    }
    return message;
  }

  /**
   * Recurses down the cause chain so that every level becomes valid, while each level keeps its
   * own messages.
   */
  public Validation toValid() {
    if (_cause == null) {
      return new Validation(true, _scope, _messages);
    } else {
      return new Validation(_messages, _cause.toValid());
    }
  }

  /**
   * Returns whether the given object is equal.
   *
   * @param o
   *          The object to compare to.
   *
   * @return <code>true</code> if the given object is equal
   */
  @Override
  public boolean equals(final Object o) {
    // Validity and cause are ignored, so a valid and an invalid validation with the same scope and
    // messages are equal.
    if (this == o) {
      return true;
    } else if (o instanceof Validation) {
      final Validation other = (Validation) o;
      if (_scope != other._scope) {
        return false;
      } else if (_messages == null) {
        return other._messages == null;
      } else {
        return _messages.equals(other._messages);
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // The scope must be non-null here, otherwise hashCode throws.
    int result = 729839721 + prime * _scope.hashCode();
    result = prime * result + (_messages == null ? 0 : _messages.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "Validation{" +
            _scope + ',' +
            _valid + ':' +
            (_messages != null ? _messages.get(DEFAULT_LANGUAGE_KEY) + '}' : '}');
  }

}
