package de.galbevo.firstspirit.json;

import de.galbevo.firstspirit.generate.functions.json.JsonStringEscapeWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Objects;

/**
 * INTERNAL IMPLEMENTATION - PLEASE USE THE {@link JsonPair} INTERFACE!
 *
 * @see JsonPair
 */
public class JsonPairImpl implements JsonPair {

	/**
	 * The key of this pair.
	 */
	private final String _key;

	/**
	 * The value of this pair.
	 */
	private final JsonElement<?> _value;

	/**
	 * Creates a new key-value pair with a JSON element as its value.
	 *
	 * @param pKey the key of the pair.
	 * @param pValue the value of the pair.
	 */
	JsonPairImpl(final String pKey, final JsonElement<?> pValue) {
		_key = pKey;
		_value = pValue;
	}

	@Override
	public String getKey() {
		return _key;
	}

	@Override
	public JsonElement<?> getValue() {
		return _value;
	}

	@Override
	public void writeTo(final Writer pOut) throws IOException {
		pOut.append('"');
		// The key is escaped through the JSON string writer; the value writes its own encoding.
		new JsonStringEscapeWriter(pOut).write(_key);
		pOut.append("\":");
		_value.writeTo(pOut);
	}

	@Override
	public int compareTo(final JsonPair pO) {
		// Orders by key only, unlike equals, which also compares the values.
		return _key.compareTo(pO.getKey());
	}

	@Override
	public boolean equals(Object pObj) {
		if (this == pObj) {
			return true;
		}

		if (pObj instanceof JsonPair) {
			final JsonPair otherPair = (JsonPair) pObj;
			return Objects.equals(getKey(), otherPair.getKey())
					&& Objects.equals(getValue(), otherPair.getValue());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(getKey(), getValue());
	}

}
