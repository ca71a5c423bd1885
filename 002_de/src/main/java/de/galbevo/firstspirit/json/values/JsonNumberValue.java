package de.galbevo.firstspirit.json.values;

import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.json.JsonElement;

import java.util.Objects;

/**
 * JSON numeric value.
 */
public interface JsonNumberValue extends JsonElement<Number> {
	/**
	 * Creates a new JSON number value with the given number.
	 *
	 * @param value
	 * 		the number
	 * @return the new JSON number value
	 */
	static JsonNumberValue of(final Number value) {
		// The null check runs only while the feature flag is on. Otherwise a null value is
		// accepted and writeTo prints the text "null".
		if (TsFeatures.CORE_12985.isEnabled()) {
			Objects.requireNonNull(value, "Parameter 'value' is null and must be != null.");
		}

		return new JsonNumberValueImpl(value);
	}
}
