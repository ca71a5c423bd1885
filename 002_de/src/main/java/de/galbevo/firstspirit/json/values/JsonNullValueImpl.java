/*
 * Represents JSON null: it carries no value and writes the unquoted literal null.
 */
package de.galbevo.firstspirit.json.values;

import java.io.IOException;
import java.io.Writer;

public final class JsonNullValueImpl implements JsonNullValue {
	JsonNullValueImpl() {
		// prevent other instances than NULL
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public void writeTo(final Writer out) throws IOException {
		out.write("null");
	}

	@Override
	public boolean equals(final Object obj) {
		// Only the shared NULL instance is equal, so any other instance of this class is unequal.
		return NULL == obj;
	}
}
