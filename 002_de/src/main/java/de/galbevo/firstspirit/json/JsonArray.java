package de.galbevo.firstspirit.json;

import java.util.Collection;
import java.util.stream.Stream;

/**
 * Type-safe JSON Array.
 */
public interface JsonArray extends JsonElement<JsonArray> {

	/**
	 * The prefix character of a JSON array.
	 */
	char PREFIX = '[';

	/**
	 * The delimiter character of the values in a JSON array.
	 */
	char DELIMITER = ',';

	/**
	 * The suffix character of a JSON array.
	 */
	char SUFFIX = ']';

	/**
	 * Creates and returns a new empty JSON array.
	 *
	 * @return a new JSON array.
	 */
	static JsonArray create() {
		// Each call returns a fresh, independent instance with no values.
		return new JsonArrayImpl();
	}

	/**
	 * Adds the given values to this JSON array.
	 *
	 * @param pValue the values that shall be added.
	 * @return this JSON array to allow chaining.
	 */
	JsonArray add(JsonElement<?>... pValue);

	/**
	 * Adds all given values to this JSON array.
	 *
	 * @param pValues the values that shall be added.
	 * @return this JSON array to allow chaining.
	 */
	JsonArray add(Collection<? extends JsonElement<?>> pValues);

	/**
	 * Removes the desired values from the JSON array.
	 *
	 * @param pValue the values that shall be removed
	 * @return this JSON array to allow chaining.
	 */
	JsonArray remove(JsonElement<?>... pValue);

	/**
	 * Removes the desired values from the JSON array.
	 *
	 * @param pValues the values that shall be removed
	 * @return this JSON array to allow chaining.
	 */
	JsonArray remove(Collection<? extends JsonElement<?>> pValues);

	/**
	 * Returns the element at the given index.
	 *
	 * @param pIndex element index
	 * @return element value or null.
	 */
	JsonElement<?> get(int pIndex);

	/**
	 * Returns the values that are stored in this JSON array.
	 *
	 * @return a copy of the JSON array's values.
	 * @see #get(int) if you wish to access the elements of this JSON array directly.
	 */
	Collection<JsonElement<?>> values();

	/**
	 * Returns the size of this JSON array.
	 *
	 * @return the JSON array's size.
	 */
	int size();

	/**
	 * Returns a sequential {@code Stream} over the elements of this JSON array.
	 *
	 * @return a sequential {@code Stream} over the elements in this JSON array
	 */
	default Stream<JsonElement<?>> stream() {
		// getValue() returns the array itself, so this calls the overridden stream(); an
		// implementation must override stream() or this recurses without end.
		return getValue().stream();
	}

}
