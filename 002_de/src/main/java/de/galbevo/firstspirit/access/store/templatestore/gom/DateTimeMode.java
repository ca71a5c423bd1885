package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@GomDoc(description = "Defines which parts of a date are edited.", since = "4.0")
public enum DateTimeMode {

  @GomDoc(description = "Date only; stored independent of the time zone", since = "4.0")
  DATE,

  @GomDoc(description = "Time only", since = "4.0")
  TIME,

  @GomDoc(description = "Date and time", since = "4.0")
  DATETIME;

  /**
   * @return true if the stored value is the same in every time zone (a plain date)
   */
  public boolean isTimezoneIndependent() {
    return this == DATE;
  }

  /**
   * Converts a local time of the application to the time stored; a plain date is stored as UTC.
   */
  public long toPersistencyTime(final long applicationTime) {
    if (isTimezoneIndependent()) {
      // The local midnight is moved to UTC midnight of the same calendar day. Example: at UTC+1,
      // local midnight is 23:00 UTC of the day before, and adding 3 600 000 ms gives 00:00 UTC.
      return applicationTime + TimeZone.getDefault().getOffset(applicationTime);
    }
    return applicationTime;
  }

  /**
   * The inverse of {@link #toPersistencyTime(long)}.
   */
  public long toApplicationTime(final long persistencyTime) {
    if (isTimezoneIndependent()) {
      final TimeZone zone = TimeZone.getDefault();
      // The offset is taken at the local instant (the inner subtraction), not at the stored UTC
      // value, so near a daylight saving change it matches the offset used when storing. Example:
      // at UTC+1, 00:00 UTC minus 1 h gives 23:00 UTC, which is local midnight.
      return persistencyTime - zone.getOffset(persistencyTime - zone.getOffset(persistencyTime));
    }
    return persistencyTime;
  }

  /**
   * @return a copy of the date cut to the precision of this mode, null for null
   */
  public Date adjustDate(final Date date) {
    if (date == null) {
      return null;
    }
    // The calendar uses the default time zone, so DATE truncates to midnight in that zone.
    final Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // Only DATE drops hours and minutes; every mode drops seconds and milliseconds.
    if (this == DATE) {
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
    }
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime();
  }

  /**
   * @return the locale's medium format for the parts of a date this mode edits
   */
  public DateFormat getDefaultFormat(final Locale locale) {
    switch (this) {
      case DATE:
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
      case TIME:
        return DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
      // Covers DATETIME.
      default:
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
    }
  }

}
