package de.galbevo.firstspirit.json.values;

import de.galbevo.firstspirit.common.TsFeatures;

import java.util.Date;
import java.util.Objects;

/**
 * JSON date value.
 * <p>
 * Renders the given date according to the ISO 8601 representation in UTC, e.g.
 * {@code 2007-10-29T08:49:10.691Z}.
 */
public interface JsonDateValue extends JsonStringValue {
	/**
	 * Creates a new JSON date value with the given date.
	 * <p>
	 * The given date will be rendered according to the ISO 8601 representation in UTC,
	 * e.g. {@code 2007-10-29T08:49:10.691Z}.
	 *
	 * @param date
	 * 		the date
	 * @return the new JSON date value
	 */
	static JsonDateValue of(final Date date) {
		// The null check applies only while the feature flag is on. With the flag off, a null date
		// fails later in JsonDateValueImpl when toInstant is called.
		if (TsFeatures.CORE_12985.isEnabled()) {
			Objects.requireNonNull(date, "Parameter 'date' is null and must be != null.");
		}

		return new JsonDateValueImpl(date);
	}
}
