/*
 * Holds a named text report parameter with a placeholder and a default value, as created by
 * Parameter.Factory.createText, and treats null or zero-length strings as empty.
 */
package de.galbevo.firstspirit.client.plugin.report;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.common.HideJavaDoc;

/**
 * Implementation for {@link ParameterText}.
 */
@GwtCompatible
public class ParameterTextImpl implements ParameterText, EmptySupporting<String> {

  private static final long serialVersionUID = 1L;

  private String _name;
  private String _placeholder;
  private String _defaultValue;

  @HideJavaDoc
  private ParameterTextImpl() {
  }
  
  public ParameterTextImpl(final String name, final String placeholder, final String defaultValue) {
    _name = name;
    _placeholder = placeholder;
    _defaultValue = defaultValue;
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public String getDefaultValue() {
    return _defaultValue;
  }

  @Override
  public String getPlaceholder() {
    return _placeholder;
  }

  /**
   * Only length zero is checked, so a string of spaces such as " " is not empty and returns false.
   */
  @Override
  public boolean isEmpty(final String value) {
    return value == null || value.isEmpty();
  }

}
