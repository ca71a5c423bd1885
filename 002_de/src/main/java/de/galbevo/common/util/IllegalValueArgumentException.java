/*
 * Rejects an argument and keeps the offending value for getUnsupportedValue; the value must be
 * Serializable so the exception stays serializable.
 */
package de.galbevo.common.util;

import java.io.Serializable;

public class IllegalValueArgumentException extends IllegalArgumentException implements UnsupportedValue {
	private static final long serialVersionUID = 1L;
	private final Serializable _value;

	public IllegalValueArgumentException(final String message, final Serializable value) {
		super(message);
		_value = value;
	}

	@Override
	public Object getUnsupportedValue() {
		return _value;
	}
}
