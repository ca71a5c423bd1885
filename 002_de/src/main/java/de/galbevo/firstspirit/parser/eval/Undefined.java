package de.galbevo.firstspirit.parser.eval;

import de.galbevo.firstspirit.access.template.Evaluator;

import java.util.Locale;

/**
 * Instance of this class will be used while evaluating templates when something 'isn't there'.
 */
public class Undefined implements Comparable<Object> {

  public enum Kind {
    VARIABLE,
    FIELD,
    METHOD;

    private final String _name = name().toLowerCase(Locale.ENGLISH);

    public String getName() {
      return _name;
    }
  }

  private final String _name;
  private final Kind _kind;

  public Undefined(final String name) {
    this(name, Kind.VARIABLE);
  }

  public Undefined(final String name, final Kind kind) {
    _name = name;
    _kind = kind;
  }

  public String getName() {
    return _name;
  }

  public Kind getKind() {
    return _kind;
  }

  public String getType() {
    return "UNDEFINED";
  }

  @Override
  public String toString() {
    // undefined prints as empty text
    return "";
  }

  @Override
  public boolean equals(Object obj) {
    // undefined equals null
    return obj == null || obj instanceof Undefined;
  }

  @Override
  public int hashCode() {
    return 8643;
  }

  /**
   * Returns -1 for every defined value, which is never paired with +1 on the other side.
   */
  public int compareTo(final Object other) {
    // undefined compares as less than any defined value
    return other == null || other instanceof Undefined ? 0 : -1;
  }

  public boolean isNull() {
    return true;
  }

  public boolean isEmpty() {
    return true;
  }

  public void print(final Evaluator factory) {
    warn(factory);
  }

  public void warn(final Evaluator factory) {
    // Warnings are logged only while the evaluator is debugging.
    if (factory.isDebugging() && !noWarningNecessary()) {
      factory.logWarning(getErrorMessage());
    }
  }

  private boolean noWarningNecessary() {
    // no warning for a missing field or method named 'empty' or 'isEmpty'
    return getKind() != Kind.VARIABLE
        && ("empty".equals(getName()) || "isEmpty".equals(getName()));
  }

  public String getErrorMessage() {
    return "Undefined " + getKind().getName() + " '" + getName() + "'!";
  }

}
