/*
 * Returns the field's own value converter when the field supports conversion, and otherwise an
 * identity converter built from the field's type.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.forms.FormField;

/**
 * Factory methods for ValueConverter.
 */
public enum ValueConverters {
  ;

  public static <V> ConversionSupporting.ValueConverter<V> fromField(FormField<V> field) {
    if (field instanceof ConversionSupporting) {
      return ((ConversionSupporting<V>) field).getValueConverter();
    } else {
      return IdentityValueConverter.on(field.getType());
    }
  }
}
