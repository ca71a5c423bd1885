/*
 * Converts a Date to its ISO 8601 UTC text once, at construction, then writes it as an ordinary
 * JSON string.
 */
package de.galbevo.firstspirit.json.values;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;

public class JsonDateValueImpl extends JsonStringValueImpl implements JsonDateValue {
	JsonDateValueImpl(final Date date) {
		super(transformToISO8601String(date));
	}

	private static String transformToISO8601String(final Date date) {
		// A null date fails here with a NullPointerException.
		return OffsetDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC).toString();
	}

}
