package de.galbevo.firstspirit.json.values;

import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.json.JsonElement;

import java.util.Objects;
import java.util.UUID;

/**
 * JSON textual value.
 */
public interface JsonStringValue extends JsonElement<String> {
	/**
	 * Creates a new JSON string value with the string representation of the given UUID.
	 *
	 * @param uuid
	 * 		the UUID
	 * @return the new JSON string value
	 */
	static JsonStringValue of(final UUID uuid) {
		// With the flag off, a null uuid fails on uuid.toString() below instead of here.
		if (TsFeatures.CORE_12985.isEnabled()) {
			Objects.requireNonNull(uuid, "Parameter 'uuid' is null. Use JsonStringValue#ofNullable if the uuid can be null.");
		}
		return JsonStringValue.of(uuid.toString());
	}

	/**
	 * Creates a new JSON string value with the given string.
	 *
	 * @param value
	 * 		the string
	 * @return the new JSON string value
	 */
	static JsonStringValue of(final String value) {
		// With the flag off, a null string is accepted unchecked. Use ofNullable when null should
		// become the JSON null literal.
		if (TsFeatures.CORE_12985.isEnabled()) {
			Objects.requireNonNull(value, "Parameter 'value' is null. Use JsonStringValue#ofNullable if the value can be null.");
		}
		return new JsonStringValueImpl(value);
	}

	/**
	 * Creates a new {@link JsonElement} based on the toString representation of the given object.
	 * If the given object is {@code null} then the method returns {@link JsonNullValue#NULL}.
	 *
	 * @param value
	 * 		the object
	 * @return the new JSON element
	 */
	static JsonElement<?> ofNullable(final Object value) {
		// A null value maps to the shared NULL instance rather than to an empty or "null" string.
		if (value == null) {
			return JsonNullValue.NULL;
		}
		return new JsonStringValueImpl(value.toString());
	}
}
