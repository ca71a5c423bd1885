/*
 * Turns a date written as year-month-day into a Lucene numeric range over epoch milliseconds that
 * covers that calendar day in the client's time zone. The pattern accepts one- or two-digit months
 * and days. canHandle reports whether a string parses; execute throws on input that does not.
 */
package de.galbevo.firstspirit.server.search.store;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.apache.lucene.search.NumericRangeQuery;

public class YearMonthDayPatternEqualQueryBuilder {

  /**
   * 86,400,000 milliseconds.
   */
  private static final long MILLISECONDS_OF_ONE_DAY = 60L * 60L * 24L * 1000L;

  private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-M-d");

  public NumericRangeQuery<Long> execute(final String fieldName, final CharSequence stringAsDate, final ZoneId clientZoneId) {
    LocalDate asDate = toLocalDate(stringAsDate);
    long startOfDay = asDate.atStartOfDay(clientZoneId).toInstant().toEpochMilli();
    // The end adds a fixed 24 hours to the zone's start of day, rather than taking the next day's
    // start in that zone.
    long endOfDay = startOfDay + MILLISECONDS_OF_ONE_DAY;
    // The upper end is exclusive, so midnight of the next day does not match.
    return NumericRangeQuery.newLongRange(fieldName, startOfDay, endOfDay, true, false);
  }

  private LocalDate toLocalDate(final CharSequence stringAsDate) {
    return LocalDate.parse(stringAsDate, formatter);
  }

  /**
   * Any parse failure counts as cannot handle.
   */
  boolean canHandle(final CharSequence stringAsDate) {
    try {
      toLocalDate(stringAsDate);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
