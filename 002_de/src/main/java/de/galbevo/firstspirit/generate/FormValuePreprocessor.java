package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;

/**
 * This interface has to be implemented in order to preprocess a form value.
 */
public interface FormValuePreprocessor {

	/**
	 * Preprocesses/modifies a form value.
	 *
	 * @param value the field value. Maybe be {@code null}.
	 * @param formElement the GOM element.
	 * @param language the language.
	 *
	 * @return the value that should be output to the stream.
	 */
	Object preprocessFormValue( Object value, GomFormElement formElement, Language language );
}
