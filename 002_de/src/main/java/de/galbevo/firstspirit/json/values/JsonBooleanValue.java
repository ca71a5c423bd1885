package de.galbevo.firstspirit.json.values;

import de.galbevo.firstspirit.json.JsonElement;

/**
 * JSON boolean value.
 */
public interface JsonBooleanValue extends JsonElement<Boolean> {
	/**
	 * Creates a new JSON boolean value with the given value.
	 *
	 * @param value
	 * 		the boolean value
	 * @return the new JSON boolean value
	 */
	static JsonBooleanValue of(final boolean value) {
		// The primitive parameter means no null can reach the element, so no null check is needed
		// here.
		return new JsonBooleanValueImpl(value);
	}
}
