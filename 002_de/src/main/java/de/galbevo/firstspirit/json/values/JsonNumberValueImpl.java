/*
 * Wraps a Number and writes its toString form unquoted as a JSON number.
 */
package de.galbevo.firstspirit.json.values;

import java.io.IOException;
import java.io.Writer;

public class JsonNumberValueImpl extends AbstractJsonElement<Number> implements JsonNumberValue {
	JsonNumberValueImpl(final Number value) {
		super(value);
	}

	@Override
	public void writeTo(final Writer out) throws IOException {
		// A null value is written as the text null by String.valueOf.
		out.write(String.valueOf(getValue()));
	}
}
