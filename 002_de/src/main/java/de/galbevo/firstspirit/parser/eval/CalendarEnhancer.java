/*
 * Makes Calendar usable in templates: field names resolve as attributes, and static methods set,
 * add, format, compare and shift calendars. One name-to-field table is shared by attribute lookup,
 * set and add, so a name that works in one works in all three. set, add and the time-zone setters
 * change the given calendar and return that same instance, while plus and minus return a new Date
 * and leave the calendar unchanged. Formatting always uses the calendar's own time zone.
 */
package de.galbevo.firstspirit.parser.eval;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.template.Evaluator;

import java.io.IOException;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Enhancer for calendars
 */
public final class CalendarEnhancer implements Enhancer {

  /**
   * Maps lowercase names to Calendar field constants. "date" and "day_of_month" name the same
   * Calendar field.
   */
  private static final Map<String, Integer> _dateFields = new HashMap<>(17);

  static {
    _dateFields.put("era", Calendar.ERA);
    _dateFields.put("year", Calendar.YEAR);
    _dateFields.put("month", Calendar.MONTH);
    _dateFields.put("week_of_year", Calendar.WEEK_OF_YEAR);
    _dateFields.put("week_of_month", Calendar.WEEK_OF_MONTH);
    _dateFields.put("date", Calendar.DATE);
    _dateFields.put("day_of_month", Calendar.DAY_OF_MONTH);
    _dateFields.put("day_of_year", Calendar.DAY_OF_YEAR);
    _dateFields.put("day_of_week", Calendar.DAY_OF_WEEK);
    _dateFields.put("day_of_week_in_month", Calendar.DAY_OF_WEEK_IN_MONTH);
    _dateFields.put("am_pm", Calendar.AM_PM);
    _dateFields.put("hour", Calendar.HOUR);
    _dateFields.put("hour_of_day", Calendar.HOUR_OF_DAY);
    _dateFields.put("minute", Calendar.MINUTE);
    _dateFields.put("second", Calendar.SECOND);
    _dateFields.put("millisecond", Calendar.MILLISECOND);
    _dateFields.put("zone_offset", Calendar.ZONE_OFFSET);
    _dateFields.put("dst_offset", Calendar.DST_OFFSET);
  }

  @Override
  public Class getEnhancedClass() {
    return Calendar.class;
  }

  @Override
  public Object resolveAttribute(String name, final Class clazz, final Object instance, final Evaluator evaluator) throws Exception {
    // Values come straight from Calendar.get, so "month" is zero-based: January reads as 0. The
    // result is wrapped as BigInteger.
    final Integer value = _dateFields.get(name);
    if (value != null) {
      return BigInteger.valueOf(((Calendar) instance).get(value));
    }

    // Unknown names yield the NO_SUCH_METHOD marker instead of throwing.
    return NO_SUCH_METHOD;
  }

  @Override
  public Object invokeMethod(final String name, final Class clazz, final Object instance, final List argList, final Evaluator evaluator) throws Exception {
    // No methods are resolved dynamically, so every name yields the marker.
    return NO_SUCH_METHOD;
  }

  public static void print(final Evaluator evaluator, final Calendar instance) throws IOException {
    final Date date = instance.getTime();
    // Medium date style in the evaluator's locale. The calendar's zone is applied so the printed
    // day matches the calendar, not the JVM default zone.
    DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, evaluator.getLocale());
    dateFormat.setTimeZone(instance.getTimeZone());
    evaluator.getOut().write(dateFormat.format(date));
  }

  public static Calendar set(final Evaluator evaluator, final Calendar calendar, final String s, final Number value) {
    final Integer field = _dateFields.get(s);
    // An unknown field name throws IllegalArgumentException with the name as its message.
    if (field == null) throw new IllegalArgumentException(s);
    // The value is truncated by intValue: 3.9 sets 3.
    calendar.set(field, value.intValue());
    return calendar;
  }

  public static Calendar setTimeZone(final Evaluator evaluator, final Calendar calendar, final TimeZone timezone) {
    calendar.setTimeZone(timezone);
    return calendar;
  }

  public static Calendar setTimezone(final Evaluator evaluator, final Calendar calendar, final TimeZone timezone) {
    return setTimeZone(evaluator, calendar, timezone);
  }

  @ApiDoc(comment = "set the time zone of the given date (see documentation of 'java.util.TimeZone.getTimeZone(java.lang.String)' for valid time zone names)", since = "4.2.23")
  public static Calendar setTimeZone(final Evaluator evaluator, final Calendar calendar, final String timezoneName) {
    // Delegates to the lowercase-named String overload, which validates the name.
    return setTimezone(evaluator, calendar, timezoneName);
  }

  public static Calendar setTimezone(final Evaluator evaluator, final Calendar calendar, final String timezoneName) {
    TimeZone timeZone = TimeZone.getTimeZone(timezoneName);

    // TimeZone.getTimeZone returns GMT for an unrecognized ID, so a GMT result for any name other
    // than "GMT" itself means the name was unknown.
    if ("GMT".equals(timeZone.getID()) && !"GMT".equals(timezoneName)) {
      throw new IllegalArgumentException("unknown time zone '" + timezoneName + '\'');
    }
    
    // Resolves to the TimeZone overload, which replaces the calendar's zone.
    return setTimezone(evaluator, calendar, timeZone);
  }


  public static Calendar add(final Evaluator evaluator, final Calendar calendar, final String s, final Number num) {
    // The amount is truncated by intValue: 1.9 adds 1.
    return add(evaluator, calendar, s, num.intValue());
  }

  public static Calendar add(final Evaluator evaluator, final Calendar calendar, final String s, final int num) {
    final Integer field = _dateFields.get(s);
    if (field == null) throw new IllegalArgumentException(s);
    // Calendar.add carries into larger fields, so adding 13 months advances the year by one.
    calendar.add(field, num);
    return calendar;
  }

  public static String format(final Evaluator evaluator, final Calendar calendar, final String s) {
    return format(evaluator, calendar, s, evaluator.getLocale());
  }

  public static String format(final Evaluator evaluator, final Calendar calendar, final String s, String locale) {
    // The string is split at underscores into up to three parts. "de" becomes Locale("de"),
    // "de_DE" becomes Locale("de", "DE"), and "en_US_POSIX" becomes Locale("en", "US", "POSIX"),
    // with everything after the second underscore used as the variant.
    int delimA = locale.indexOf('_');
    if (delimA == -1) return format(evaluator, calendar, s, new Locale(locale));
    String country = locale.substring(0, delimA);
    locale = locale.substring(delimA + 1);
    int delimB = locale.indexOf('_');
    if (delimB == -1) return format(evaluator, calendar, s, new Locale(country, locale));
    return format(evaluator, calendar, s, new Locale(country, locale.substring(0, delimB), locale.substring(delimB + 1)));
  }

  public static String format(final Evaluator evaluator, final Calendar calendar, final String s, final Locale locale) {
    // A new formatter is created for each call. An invalid pattern throws
    // IllegalArgumentException.
    SimpleDateFormat sdf = new SimpleDateFormat(s, locale);
    sdf.setTimeZone(calendar.getTimeZone());
    return sdf.format(calendar.getTime());
  }

  public static long milliseconds(final Evaluator evaluator, final Calendar calendar) {
    return calendar.getTime().getTime();
  }

  /**
   * Returns a new Date and leaves the calendar unchanged: adding 86400000 gives the same time one
   * day later.
   */
  public static Date plus(final Evaluator evaluator, final Calendar calendar, final long milis) {
    return new Date(calendar.getTime().getTime() + milis);
  }

  public static Date minus(final Evaluator evaluator, final Calendar calendar, final long milis) {
    return new Date(calendar.getTime().getTime() - milis);
  }

  public static int compareTo(final Evaluator evaluator, final Calendar calendar, final Date b) {
    // A null date sorts below the calendar, giving 1.
    if (b == null) {
      return 1;
    }

    return calendar.getTime().compareTo(b);
  }

  public static int compareTo(final Evaluator evaluator, final Calendar calendar, final Calendar b) {
    if (b == null) {
      return 1;
    }

    // Calendar.compareTo compares instants in milliseconds, so two calendars in different zones at
    // the same moment compare as 0.
    return calendar.compareTo(b);
  }

  public static boolean equals(final Evaluator evaluator, final Calendar calendar, final Date b) {
    // Compares the calendar's instant with the date. A null date gives false.
    return calendar.getTime().equals(b);
  }

  public static boolean after(final Evaluator evaluator, final Calendar calendar, final Date b) {
    return calendar.getTime().after(b);
  }

  public static boolean before(final Evaluator evaluator, final Calendar calendar, final Date b) {
    return calendar.getTime().before(b);
  }

}
