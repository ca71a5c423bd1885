/*
 * Stores an ordered list of JSON elements and writes it as a bracketed, comma-separated JSON
 * array. Elements keep their insertion order, so get, stream, values and writeTo all see the same
 * sequence. When the CORE_12985 feature is enabled, add rejects a null collection or null element,
 * and remove ignores a null collection; when it is disabled, null elements can be stored and are
 * written through JsonNullValue.NULL.
 */
package de.galbevo.firstspirit.json;

import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.json.values.JsonNullValue;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * INTERNAL IMPLEMENTATION - PLEASE USE THE {@link JsonArray} INTERFACE!
 *
 * @see JsonArray
 */
public class JsonArrayImpl implements JsonArray {

	/**
	 * The array's values.
	 */
	private final List<JsonElement<?>> _values;

	/**
	 * Creates a new JSON array.
	 */
	JsonArrayImpl() {
		// A null collection takes the constructor's empty-list branch, so create() starts with no
		// elements.
		this(null);
	}

	/**
	 * Public constructor.
	 *
	 * @param pValues the value.
	 */
	public JsonArrayImpl(final Collection<? extends JsonElement<?>> pValues) {
		if (pValues != null) {
			// the linked list variant keeps the order of the input collection
			_values = new LinkedList<>(pValues);
		} else {
			_values = new LinkedList<>();
		}
	}

	@Override
	public JsonArray getValue() {
		return this;
	}

	@Override
	public JsonArray add(final JsonElement<?>... pValue) {
		// Arrays.asList wraps the varargs array in place, so the single collection overload does
		// all checks and insertion.
		return add(Arrays.asList(pValue));
	}

	@Override
	public JsonArray add(final Collection<? extends JsonElement<?>> pValues) {
		// Every element is checked before addAll runs, so a null at index 2 fails without adding
		// elements 0 and 1.
		if (TsFeatures.CORE_12985.isEnabled()) {
			Objects.requireNonNull(pValues, "Parameter 'values' is null and must not be null.");
			int index = 0;
			for (JsonElement<?> value : pValues) {
				Objects.requireNonNull(value, "Value at index " + index + " is null and must not be null.");
				index++;
			}
		}
		// Duplicates are kept; adding the same element twice stores it twice.
		this._values.addAll(pValues);
		return this;
	}

	@Override
	public JsonArray remove(final JsonElement<?>... pValue) {
		return remove(Arrays.asList(pValue));
	}

	@Override
	public JsonArray remove(final Collection<? extends JsonElement<?>> pValues) {
		// removeAll drops every occurrence that is equal to any given value, not just the first.
		if (TsFeatures.CORE_12985.isDisabled() || Objects.nonNull(pValues)) {
			_values.removeAll(pValues);
		}
		return this;
	}
	@Override
	public JsonElement<?> get(final int pIndex) {
		// The index is zero-based; an index below zero or at size() or above makes the list throw
		// IndexOutOfBoundsException.
		return _values.get(pIndex);
	}

	@Override
	public Collection<JsonElement<?>> values() {
		// The caller gets a new list, so changing it leaves this array untouched.
		return new ArrayList<>(_values);
	}

	@Override
	public int size() {
		return _values.size();
	}

	@Override
	public Stream<JsonElement<?>> stream() {
		return _values.stream();
	}

	@Override
	public void writeTo(final Writer pOut) throws IOException {
		pOut.append(PREFIX);
		final Iterator<JsonElement<?>> iterator = _values.iterator();
		while (iterator.hasNext()) {
			final JsonElement<?> nextPair = iterator.next();
			// A stored null becomes a JSON null value instead of failing the write.
			if (nextPair == null) {
				JsonNullValue.NULL.writeTo(pOut);
			} else {
				nextPair.writeTo(pOut);
			}
			// The delimiter only goes between elements: values A and B give [A,B], and an empty
			// array gives [].
			if (iterator.hasNext()) {
				pOut.append(DELIMITER);
			}
		}
		pOut.append(SUFFIX);
	}

	@Override
	public boolean equals(Object pObj) {
		if (this == pObj) {
			return true;
		}

		if (pObj instanceof JsonArray) {
			JsonArray otherArray = (JsonArray) pObj;
			// Both sides are compared as ordered lists, so [a,b] and [b,a] are not equal even
			// across implementations.
			return this.values().equals(otherArray.values());
		}

		return false;
	}

	@Override
	public int hashCode() {
		// The list hash follows element order, matching the list-based equals.
		return _values.hashCode();
	}
}
