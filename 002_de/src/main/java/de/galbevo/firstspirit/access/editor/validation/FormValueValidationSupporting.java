package de.galbevo.firstspirit.access.editor.validation;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.forms.FormValidator;

/**
 * Specialist interface indicating that a value supports the validation of components in a form.
 */
public interface FormValueValidationSupporting {

	/**
	 * Validates the value of this form element.
	 *
	 * @param validator to use to create validation messages
	 * @param language that is used to validate the value
	 * @param data object of the element that is used to validate the value
	 */
	void validateForm(FormValidator validator, Language language, Object data);
}
