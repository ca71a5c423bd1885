package de.galbevo.firstspirit.access.editor.validation;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.forms.FormValidator;

/**
 * Implemented by page-bearing types whose contained form can be checked against a form validator
 * for one reference language.
 */
public interface FormValidatingType {

  /**
   * Validates the form contained in the page of the concrete type.
   * @param validator the form validator
   * @param referenceLanguage the reference language for validation
   */
  void validateForm(FormValidator validator, Language referenceLanguage);

}
