package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

/**
 * The value properties for a field in form
 * The properties describes which {@link Rule.Scope}s allow the reading or writing of the properties.
 */
@GwtCompatible
public enum ValueProperty {
  DEFAULT(Rule.Scope.RELEASE, Rule.Scope.SAVE),
  /**
   * A null write scope means the property can never be written.
   */
  EMPTY(Rule.Scope.RELEASE, null),
  VALID(Rule.Scope.RELEASE, Rule.Scope.RELEASE),
  /**
   * Reading of value is permitted starting with {@link Rule.Scope#RELEASE}, writing starting with
   * {@link Rule.Scope#SAVE}.
   */
  VALUE(Rule.Scope.RELEASE, Rule.Scope.SAVE),
  /**
   * Starting with {@link Rule.Scope#EVENT},
   * a property is available for control of editable.
   */
  EDITABLE(Rule.Scope.EVENT, Rule.Scope.EVENT);

  private final Rule.Scope _read;
  private final Rule.Scope _write;

  private ValueProperty(final Rule.Scope read, final Rule.Scope write) {
    _read = read;
    _write = write;
  }

  /**
   * The minimal scope that allows the read operation on the property.
   * @return the scope required for read
   */
  public Rule.Scope getRead() {
    return _read;
  }

  /**
   * The minimal scope that allows the write operation on the property.
   * @return the scope required for write
   */
  public Rule.Scope getWrite() {
    return _write;
  }

  /**
   * Returns the ValueProperty for a given name. Return {@code null} if no matching property is found.
   *
   * @param name the name
   *
   * @return the ValueProperty or {@code null}
   */
  @findbugs.SuppressWarnings("DM_CONVERT_CASE")
  public static ValueProperty from(final String name) {
    if (name == null) {
      return null;
    }
    for (final ValueProperty property : values()) {
      // Matching ignores case, so "value" and "VALUE" both give VALUE; unknown names give null.
      if (property.name().equalsIgnoreCase(name)) {
        return property;
      }
    }
    return null;
  }
}
