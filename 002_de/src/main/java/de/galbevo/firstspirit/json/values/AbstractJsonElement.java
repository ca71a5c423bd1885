/*
 * Holds one value per JSON element, fixed at construction, and bases equality and hashing on that
 * value alone, so subclasses only add writeTo.
 */
package de.galbevo.firstspirit.json.values;

import de.galbevo.firstspirit.json.JsonElement;

import java.util.Objects;

public abstract class AbstractJsonElement<T> implements JsonElement<T> {
	private final T _value;

	AbstractJsonElement(final T value) {
		_value = value;
	}

	@Override
	public T getValue() {
		return _value;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}

		// The concrete subclass is not compared, so elements of different kinds are equal whenever
		// their values are.
		if (obj instanceof AbstractJsonElement) {
			@SuppressWarnings("rawtypes") final AbstractJsonElement otherElement = (AbstractJsonElement) obj;

			return Objects.equals(getValue(), otherElement.getValue());
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getValue());
	}
}
