/*
 * Holds a named, labelled boolean report parameter with a default value, as created by
 * Parameter.Factory.createBoolean, and decides which Boolean values count as empty.
 */
package de.galbevo.firstspirit.client.plugin.report;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.common.HideJavaDoc;

/**
 * Implementation for {@link ParameterBoolean}.
 */
@GwtCompatible
public class ParameterBooleanImpl implements ParameterBoolean, EmptySupporting<Boolean> {

  private static final long serialVersionUID = 1L;

  private String _name;
  private String _label;
  private Boolean _defaultValue;

  /**
   * Leaves every field null; being private, it cannot be called from outside this class.
   */
  @HideJavaDoc
  private ParameterBooleanImpl() {
  }

  public ParameterBooleanImpl(final String name, final String label, final Boolean defaultValue) {
    _name = name;
    _label = label;
    _defaultValue = defaultValue;
  }

  @Override
  public Boolean getDefaultValue() {
    return _defaultValue;
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public String getLabel() {
    return _label;
  }

  /**
   * Both null and false count as empty, so only a true value returns false here.
   */
  @Override
  public boolean isEmpty(final Boolean value) {
    return value == null || !value;
  }

}
