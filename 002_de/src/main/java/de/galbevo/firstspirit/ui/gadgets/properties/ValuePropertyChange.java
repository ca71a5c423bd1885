/*
 * Pairs a ValueProperty with its new value as one kind of PropertyChange; the fields are final and
 * public, and null is accepted for either.
 */
package de.galbevo.firstspirit.ui.gadgets.properties;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.firstspirit.forms.rules.ValueProperty;

/**
 * Represents a new value for a {@link ValueProperty}.
 */
@GwtCompatible
public class ValuePropertyChange implements PropertyChange {

  public final ValueProperty property;
  public final Object value;

  public ValuePropertyChange(ValueProperty property, Object value) {
    this.property = property;
    this.value = value;
  }
  
}
