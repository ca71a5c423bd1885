package de.galbevo.firstspirit.ui.gadgets.properties;

import com.google.common.annotations.GwtCompatible;

/**
 * Represents a new value for a custom property identified by its name.
 */
@GwtCompatible
public class CustomPropertyChange implements PropertyChange {
  
  /**
   * The property is identified only by this name; neither field is checked for null.
   */
  public final String name;
  public final Object value;

  public CustomPropertyChange(final String name, final Object value) {
    this.name = name;
    this.value = value;
  }

}
