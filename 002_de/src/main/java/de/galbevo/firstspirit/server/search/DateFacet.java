package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.manager.SearchSettings;
import org.apache.commons.lang.time.FastDateFormat;

import java.util.TimeZone;

/**
 * A facet that handles dates.
 */
public class DateFacet extends Facet {
	private static final long serialVersionUID = -8818594304893280543L;
	static final DateFacet PROTOTYPE = new DateFacet("");

	private static final String DATE_PATTERN = "yyyy/MM/dd/HH";
	private static final int PATTERN_LENGTH = DATE_PATTERN.length();

	private final FastDateFormat _dateFormat;

	/**
	 * Default constructor that uses the JVM default time zone.
	 */
	DateFacet(final String name) {
		this(name, TimeZone.getDefault());
	}

	/**
	 * Constructor that uses a non-default time zone.
	 */
	DateFacet(final String name, final TimeZone timeZone) {
		super(name);
		_dateFormat = FastDateFormat.getInstance(DATE_PATTERN, timeZone);
	}

	@Override
	public String toFacetValue(final String value) {
		// cut off potential minute / second part, we are only interested in the rough date (up to hour)
		String time = extractTimePart(value);

		// check for value already converted to pattern
		if (time.length() >= PATTERN_LENGTH && time.charAt(4) == '/') {
			return time;
		}

		// Any other value must be epoch milliseconds; a non-numeric string throws
		// NumberFormatException.
		final long timeInMillis = Long.parseLong(time);
		return _dateFormat.format(timeInMillis);
	}

	@Override
	String add(final String s, final int count) {
		return addDate(toFacetValue(s), count);
	}

	void add(final long timestamp, final int count) {
		final String s = _dateFormat.format(timestamp);
		addDate(s, count);
	}

	/**
	 * Counts the hour and also its day, month and year prefixes, e.g. "2020/05/17/08" adds to
	 * "2020/05/17", "2020/05" and "2020". Needs a string of at least 10 characters.
	 */
	private String addDate(final String s, final int count) {
		// add at all granularity levels
		_internalAdd(s, count);
		_internalAdd(s.substring(0, 10), count); // day
		_internalAdd(s.substring(0, 7), count); // month
		_internalAdd(s.substring(0, 4), count); // year

		return s;
	}

	/**
	 * Drops everything from the first colon on, so minutes and seconds never split the hour
	 * buckets.
	 */
	private String extractTimePart(final String s) {
		final int delimiter = s.indexOf(':');
		return (delimiter == -1) ? s : s.substring(0, delimiter);
	}

	@Override
	Facet createInstance(String name, SearchSettings settings) {
		// Without settings the JVM default time zone decides which hour, and so which day, a
		// timestamp falls into.
		return new DateFacet(name, settings == null ? TimeZone.getDefault() : settings.getTimeZone());
	}
}
