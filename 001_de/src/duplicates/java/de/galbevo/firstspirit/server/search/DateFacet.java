package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.manager.SearchSettings;
import org.apache.commons.lang.time.FastDateFormat;

import java.util.TimeZone;

public class DateFacet extends Facet {

  private static final long serialVersionUID = -8818594304893280543L;

  static final DateFacet PROTOTYPE = new DateFacet("");

  /**
   * The fixed widths of this pattern are what let addDate cut out day (10), month (7) and year (4)
   * prefixes.
   */
  private static final String DATE_PATTERN = "yyyy/MM/dd/HH";
  private static final int PATTERN_LENGTH = DATE_PATTERN.length();
  private final FastDateFormat _dateFormat;

  DateFacet(final String name) {
    this(name, TimeZone.getDefault());
  }

  DateFacet(final String name, final TimeZone timeZone) {
    super(name);

    _dateFormat = FastDateFormat.getInstance(DATE_PATTERN, timeZone);
  }

  /**
   * Takes either a formatted "yyyy/MM/dd/HH" value, detected by '/' at index 4, or epoch
   * milliseconds. Example: "2001/02/03/04" is returned as is. Other input must be numeric or
   * Long.parseLong throws NumberFormatException.
   */
  @Override
  public String toFacetValue(final String value) {
    final String time = extractTimePart(value);
    // test if value is already a date field (yyyy/MM/dd/HH)
    if (time.length() >= PATTERN_LENGTH && time.charAt(4) == '/') {
      return time;
    } else {
      final long timeInMillis = Long.parseLong(time);
      return _dateFormat.format(timeInMillis);
    }
  }

  /**
   * Adds a value to this Facet. The normalized value is returned.
   *
   * @param s     The value to add.
   * @param count The count for this value.
   * @return The normalized value.
   */
  @Override
  protected String add(final String s, final int count) {
    return addDate(normalizeDate(s), count);
  }

  /**
   * Adds the date with the given timestamp to this Facet.
   *
   * @param timestamp The date in milliseconds since January 1, 1970, 00:00:00 GMT.
   * @param count     The count for this value.
   */
  void add(final long timestamp, final int count) {
    final String s = _dateFormat.format(timestamp);
    addDate(s, count);
  }

  /**
   * Each date is counted at four levels: hour, day, month and year. Example: "2001/02/03/04" adds
   * counts to that value and to "2001/02/03", "2001/02" and "2001". The input must be at least 10
   * characters long.
   */
  private String addDate(final String s, final int count) {
    addFacetValue(s, count);
    addFacetValue(s.substring(0, 10), count);
    addFacetValue(s.substring(0, 7), count);
    addFacetValue(s.substring(0, 4), count);
    return s;
  }

  // Returns the part of the value before the first ':', or the whole value
  // if it contains no ':'.
  private String extractTimePart(final String s) {
    final int delimiter = s.indexOf(':');
    if (delimiter == -1) {
      return s;  // Ok, no time
    } else {
      return s.substring(0, delimiter);
    }
  }

  @Override
  protected Facet createInstance(final String name, final SearchSettings settings) {
    // Without settings the JVM default time zone is used, so buckets depend on the server zone.
    return new DateFacet(name, settings == null ? TimeZone.getDefault() : settings.getTimeZone());
  }
}
