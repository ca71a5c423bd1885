package de.galbevo.firstspirit.json.values;

import de.galbevo.firstspirit.generate.functions.json.JsonStringEscapeWriter;
import de.galbevo.firstspirit.json.JsonElement;

import java.io.IOException;
import java.io.Writer;

public class JsonStringValueImpl extends AbstractJsonElement<String> implements JsonStringValue {

	/**
	 * Creates a new {@link JsonElement} based on the given value.
	 * If the provided value is {@code null} then the method returns {@link JsonNullValue#NULL}.
	 *
	 * @param value the string value
	 * @return the new JSON element
	 */
	public static JsonElement<?> ofNullable(String value) {
		// Same null mapping as JsonStringValue.ofNullable, but it takes a String directly.
		if (value == null) {
			return JsonNullValue.NULL;
		}
		return new JsonStringValueImpl(value);
	}

	JsonStringValueImpl(final String value) {
		super(value);
	}

	@Override
	public void writeTo(final Writer out) throws IOException {
		// start with the quotes
		out.write('\"');
		// write out json escaped string
		new JsonStringEscapeWriter(out).write(getValue());
		// end with the quotes
		out.write('\"');
	}
}
