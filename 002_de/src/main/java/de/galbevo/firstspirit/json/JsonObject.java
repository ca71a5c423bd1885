package de.galbevo.firstspirit.json;

import java.util.Collection;

/**
 * Type-safe JSON object.
 */
public interface JsonObject extends JsonElement<JsonObject> {

	/**
	 * The prefix character of a JSON object.
	 */
	char PREFIX = '{';

	/**
	 * The delimiter character of the pairs in a JSON object.
	 */
	char DELIMITER = ',';

	/**
	 * The suffix character of a JSON object.
	 */
	char SUFFIX = '}';

	/**
	 * Creates and returns a new empty JSON object.
	 *
	 * @return a new JSON object.
	 */
	static JsonObject create() {
		// Each call returns a fresh, empty object.
		return new JsonObjectImpl();
	}

	/**
	 * Returns true if this JSON object contains an attribute with the given name.
	 *
	 * @param pName attribute name
	 * @return true, if this JSON object contains an attribute with the given name, else false.
	 */
	boolean hasAttribute(String pName);

	/**
	 * Returns the key-value pairs this JSON object consists of.
	 *
	 * @return a collection of the JSON object's pairs.
	 */
	Collection<JsonPair> pairs();

	/**
	 * Adds the given pair to the JSON object. If a value pair uses the given
	 * key then it shall be replaced by the given pair.
	 *
	 * @param pPair the key-value pair that shall be added.
	 * @return this JSON object to allow chaining.
	 */
	JsonObject put(JsonPair pPair);

	/**
	 * This is a shortcut for {@link #put(JsonPair)}.
	 *
	 * @param pKey   the key of the pair that shall be added.
	 * @param pValue the value of the pair that shall be added.
	 * @return this JSON object to allow chaining.
	 */
	JsonObject put(String pKey, JsonElement<?> pValue);

	/**
	 * Adds all given pairs to the JSON object. The pairs with keys that already exist
	 * in this JSON object shall be replaced by the new ones.
	 *
	 * @param pPairs the key-value pairs that shall be added.
	 * @return this JSON object to allow chaining.
	 */
	JsonObject put(Collection<? extends JsonPair> pPairs);

	/**
	 * Removes the pair with the <code>pKey</code> attribute from the JSON object.
	 *
	 * @param pKey the key of the pair to remove
	 * @return this JSON object to allow chaining.
	 */
	JsonObject remove(String pKey);

	/**
	 * Removes the pair with the key of the given pair. If no such pair is part of the json object,
	 * nothing happens.
	 *
	 * @param pPair the pair that shall be removed.
	 * @return this JSON object to allow chaining.
	 * @see #remove(String)
	 */
	JsonObject remove(JsonPair pPair);

	/**
	 * Returns the element with the given key or null if there is no such key.
	 *
	 * @param pKey attribute name
	 * @return attribute value or null.
	 */
	JsonElement<?> get(String pKey);

	/**
	 * Returns the value of the JSON element that is identified by a given path or <code>null</code> if
	 * there is no value at the end of the path. The path segments are divided with a forward slash.
	 * Invalid paths and paths, that have no value will return null.
	 *
	 * @param pPath a path to a value of this JSON object.
	 * @return the value of the JSON object, which is identified by the given path.
	 */
	JsonElement<?> resolve(String pPath);

	/**
	 * Test if JSON object is empty.
	 *
	 * @return <code>true</code> if this object has no pairs.
	 */
	boolean isEmpty();

}
