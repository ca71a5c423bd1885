/*
 * Adapts a FormField to the ValueValidating contract: emptiness is read from the field, and
 * integrity is checked by the field's validate call. Property lookups are not supported. A
 * validation failure becomes a one-element result, and success becomes an empty set.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.InappropriateValueException;
import de.galbevo.firstspirit.forms.rules.Rule;
import de.galbevo.firstspirit.forms.rules.Validation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Default FirstSpirit implementation of content integrity validation
 *
 */
class DefaultFieldValueValidating<T> implements ValueValidationSupporting.ValueValidating<T> {

	private final FormField<T> _field;

	private DefaultFieldValueValidating(final FormField<T> field) {
		_field = field;
	}

	public static <T> DefaultFieldValueValidating<T> create(final FormField<T> field) {
		return new DefaultFieldValueValidating<T>(field);
	}

	@Override
	public Object getProperty(T value, String propertyName, Language language) throws ValueValidationSupporting.PropertiesNotSupportedException, ValueValidationSupporting.UnsupportedPropertyException {
		// Throws PropertiesNotSupportedException for every value, property name and language.
		throw new ValueValidationSupporting.PropertiesNotSupportedException();
	}

	@Override
	public boolean isEmpty(T value, StoreElement contextualElement) {
		// Both arguments are ignored; the result reflects the field's own state, not the passed
		// value.
		return _field.isEmpty();
	}

	@Override
	public Set<Validation> validateIntegrity(T value, Language language) {
		try {
			_field.validate(value);
			// No exception from validate means the value passed, so no validations are reported.
			return Collections.emptySet();
		} catch (InappropriateValueException e) {
			final Map<String, String> messages = new LinkedHashMap<String, String>();
			// The exception message is stored under the key "*" as the only entry of the message
			// map.
			messages.put("*", e.getMessage());
			// The failure is returned as the single Validation in the set, built with false and
			// scope SAVE.
			return Collections.<Validation>singleton(new Validation(false, Rule.Scope.SAVE, messages));
		}
	}
}
