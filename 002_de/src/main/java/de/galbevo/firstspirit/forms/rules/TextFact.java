package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import java.util.Collections;
import java.util.Set;

/**
 * A fact that holds static text to be used, e.g. as a property.
 */
@GwtCompatible
public class TextFact implements FactProvider {

  private static final long serialVersionUID = 1L;

  private String _value;

  /**
   * Creates a new fact for the given value.
   *
   * @param value the value to wrap into a String fact
   *
   * @return a new instance
   */
  public static TextFact on(String value) {
    // The value may be null; provide() then returns null.
    final TextFact stringFact = new TextFact();
    stringFact.setValue(value);
    return stringFact;
  }

  private void setValue(String value) {
    _value = value;
  }

  public String getValue() {
    return _value;
  }

  @Override
  public Set<String> getSources() {
    // No sources, so this fact never triggers rule evaluation.
    return Collections.<String>emptySet();
  }

  @Override
  public Object provide(FactBase factBase, FailureHandler failureHandler) {
    return _value;
  }

  @Override
  public String toString() {
    return "TextFact{" +
        "value='" + _value + '\'' +
        '}';
  }

}
