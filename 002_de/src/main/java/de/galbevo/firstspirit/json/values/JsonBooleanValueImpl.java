/*
 * Wraps a boolean and writes it unquoted as the JSON literal true or false.
 */
package de.galbevo.firstspirit.json.values;

import java.io.IOException;
import java.io.Writer;

public class JsonBooleanValueImpl extends AbstractJsonElement<Boolean> implements JsonBooleanValue {
	JsonBooleanValueImpl(final boolean value) {
		super(value);
	}

	@Override
	public void writeTo(final Writer out) throws IOException {
		out.write(String.valueOf(getValue()));
	}
}
