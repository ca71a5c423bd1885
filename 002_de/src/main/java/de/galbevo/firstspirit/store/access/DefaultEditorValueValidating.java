/*
 * Adapts an EditorValue to the ValueValidating contract by handing emptiness checks and integrity
 * validation to that editor value. Property lookups are not supported. The integrity check merges
 * one optional legacy validation with any reference validations into a single ordered result.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.access.editor.EditorValues;
import de.galbevo.firstspirit.forms.rules.Validation;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Default FirstSpirit implementation of content integrity validation
 */
class DefaultEditorValueValidating<T> implements ValueValidationSupporting.ValueValidating<T> {

	private final EditorValue<T> _editorValue;

	private DefaultEditorValueValidating(final EditorValue<T> editorValue) {
		_editorValue = editorValue;
	}

	public static <T> DefaultEditorValueValidating<T> create(final EditorValue<T> editorValue) {
		return new DefaultEditorValueValidating<T>(editorValue);
	}

	@Override
	public Object getProperty(T value, String propertyName, Language language) throws ValueValidationSupporting.PropertiesNotSupportedException, ValueValidationSupporting.UnsupportedPropertyException {
		// Throws PropertiesNotSupportedException for every value, property name and language, so
		// callers must handle property lookup as unsupported here.
		throw new ValueValidationSupporting.PropertiesNotSupportedException();
	}

	@Override
	public boolean isEmpty(T value, StoreElement contextualElement) {
		// contextualElement is ignored; emptiness depends only on the value as judged by the
		// editor value.
		return _editorValue.isEmpty(value);
	}

	@Override
	public Set<Validation> validateIntegrity(T value, Language language) {
		// LinkedHashSet keeps the legacy result first and the reference results after it in their
		// order, and drops duplicates.
		final LinkedHashSet<Validation> result = new LinkedHashSet<Validation>();
		final Validation legacyValidation = EditorValues.validate(_editorValue, value, language);
		// A null legacy result means no finding; skipping it keeps null out of the returned set.
		if (legacyValidation != null) {
			result.add(legacyValidation);
		}
		result.addAll(EditorValues.validateReferences(_editorValue, value, language));
		return result;
	}
}
