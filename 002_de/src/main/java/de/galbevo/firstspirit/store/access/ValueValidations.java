/*
 * Obtains value validation for a form field or an editor value. It uses the object's own
 * ValueValidating when it supports validation, and otherwise a default one created for that field
 * or editor value.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.forms.FormField;

/**
 * Factory methods for ValueValidating.
 */
public enum ValueValidations {
  /**
   * With no constants the enum has no instances and only holds the static methods.
   */
  ;

  public static <V> ValueValidationSupporting.ValueValidating<V> fromField(FormField<V> field) {
    if (field instanceof ValueValidationSupporting) {
      return ((ValueValidationSupporting<V>) field).getValueValidating();
    }
    else {
      return DefaultFieldValueValidating.create(field);
    }
  }

  public static <V> ValueValidationSupporting.ValueValidating<V> fromField(EditorValue<V> editorValue) {
    if (editorValue instanceof ValueValidationSupporting) {
      return ((ValueValidationSupporting<V>) editorValue).getValueValidating();
    }
    else {
      return DefaultEditorValueValidating.create(editorValue);
    }
  }
}
