package de.galbevo.firstspirit.json;

import de.galbevo.firstspirit.common.TsFeatures;

import java.util.Objects;

/**
 * Type-safe key-value pair of a JSON object.
 */
public interface JsonPair extends JsonElement<JsonElement<?>>, Comparable<JsonPair> {

	/**
	 * Creates and returns a new json pair.
	 *
	 * @param pKey the key of the pair.
	 * @param pValue the value of the pair.
	 * @return a new JSON-pair.
	 */
	static JsonPair of(final String pKey, final JsonElement<?> pValue) {
		// With the feature switch off, null key or value is accepted and fails only later, e.g.
		// when written.
		if (TsFeatures.CORE_12985.isEnabled()) {
			Objects.requireNonNull(pKey, "Parameter 'key' is null and must be != null.");
			Objects.requireNonNull(pValue, "Parameter 'value' is null and must be != null.");
		}
		return new JsonPairImpl(pKey, pValue);
	}

	/**
	 * Returns the key of the pair.
	 */
	String getKey();

	/**
	 * Returns the value of the pair.
	 */
	@Override
	JsonElement<?> getValue();

}
