/*
 * Pairs a FormProperty with the value it should take as one kind of PropertyChange; both public
 * fields are final and set only here.
 */
package de.galbevo.firstspirit.ui.gadgets.properties;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.firstspirit.forms.rules.FormProperty;

/**
 * Represents a new value for a {@link FormProperty}.
 */
@GwtCompatible
public class FormPropertyChange implements PropertyChange {

  public final FormProperty property;
  public final Object value;

  public FormPropertyChange(final FormProperty property, final Object value) {
    this.property = property;
    this.value = value;
  }
  
}
