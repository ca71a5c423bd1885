package de.galbevo.firstspirit.json.values;

import de.galbevo.firstspirit.json.JsonElement;

/**
 * JSON {@code null} value.
 * <p>
 * The {@link JsonNullValueImpl#NULL} constant should be used as the single global instance of all
 * JSON {@code null} values instead of instantiating further JSON {@code null} values.
 */
public interface JsonNullValue extends JsonElement<Object> {
	/**
	 * The single global instance of a JSON {@code null} value.
	 */
	JsonNullValueImpl NULL = new JsonNullValueImpl();
}
