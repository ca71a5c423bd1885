package de.galbevo.firstspirit.access.editor.validation;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;

import java.util.Map;

/**
 * Describes the validation results for a single field value.
 *
 */
public interface ValidationResult {

  /**
   * Returns the element which contains the fields that were validated with this result.
   *
   * @return the affected form
   */
  GomFormElement getForm();

  /**
   * Returns the descriptor ID for this result.
   *
   * @return the field descriptor
   */
  String getDescriptor();

  /**
   * Returns the language for this result.
   *
   * @return the field language
   */
  Language getLanguage();

  /**
   * Returns the validated value.
   *
   * @return the validated value
   */
  Object getValue();

  /**
   * Returns the context that was used for validation. Never null.
   *
   * @return the validation context
   */
  Map<String, Object> getContext();
}
