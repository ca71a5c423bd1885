/*
 * Form field holding a single typed value with no default and no validation. set casts through the
 * stored Class, so a value of another type throws ClassCastException while null is accepted. isSet
 * and isEmpty both follow from whether the value is null.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.forms.InappropriateValueException;

public final class SimpleFormField<T> implements FormField<T> {
	private final String _name;
	private final Class<T> _type;
	private T _value;

	public SimpleFormField(String name, Class<T> type, T value) {
		_name = name;
		_type = type;
		_value = value;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public Class<T> getType() {
		return _type;
	}

	@Override
	public boolean isSet() {
		return _value != null;
	}

	@Override
	public boolean isEmpty() {
		return _value == null;
	}

	@Override
	public boolean isDefault() {
		return false;
	}

	@Override
	public T get() {
		return _value;
	}

	@Override
	public void set(Object value) throws InappropriateValueException, UnsupportedOperationException {
		_value = _type.cast(value);
	}

	@Override
	public void setToDefault() throws UnsupportedOperationException {
		// The field has no default, which matches isDefault always returning false.
		throw new UnsupportedOperationException();
	}

	@Override
	public void validate(T value) throws InappropriateValueException {
		// no validation
	}
}
