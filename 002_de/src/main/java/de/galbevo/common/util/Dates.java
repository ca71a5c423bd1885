/*
 * Parses and formats date and time text. parseCalendar searches anywhere in the text for a
 * yyyy-MM-dd part, an HH:mm:ss part and an optional signed four-digit offset. It fills a Calendar
 * from these parts and records in a CalendarInfo which parts were found; missing parts default to
 * 1970-01-01 and 00:00:00. The varargs parseDate tries SimpleDateFormat patterns in order and
 * accepts the first that consumes the whole string. The static formatters use the default time
 * zone as it was at class initialisation.
 */
package de.galbevo.common.util;

import org.apache.commons.lang.time.FastDateFormat;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum Dates {
    ; // no constants to prevent instantiation

    final private static Pattern YEAR_MONTH_DAY_PATTERN = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})");
    final private static Pattern HOUR_MINUTE_SECOND_PATTERN = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})");
    /**
     * Matches a sign and four digits such as +0630; the digits are read later as hhmm.
     */
    final private static Pattern TIME_ZONE_PATTERN = Pattern.compile("([+-])(\\d{4})");

    /**
     * Each formatter is bound to the default zone read once at class initialisation, so a later
     * change of the default zone does not affect formatDate, formatTime or formatDateTime.
     */
    final private static FastDateFormat DATE_FORMATTER = FastDateFormat.getInstance("yyyy-MM-dd", TimeZone.getDefault());
    final private static FastDateFormat TIME_FORMATTER = FastDateFormat.getInstance("HH:mm:ss", TimeZone.getDefault());
    final private static FastDateFormat DATETIME_FORMATTER = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss",
            TimeZone.getDefault());

    /**
     * Filled by parseCalendar: the flags record which parts were found, and calendar is null until
     * parseCalendar sets it.
     */
    final static public class CalendarInfo {
        public boolean hasDate;
        public boolean hasTime;
        public Calendar calendar;

        public boolean isDefined() {
            return hasDate || hasTime;
        }

        public Date getDate() {
            return calendar.getTime();
        }

        public long getTime() {
            return calendar.getTimeInMillis();
        }

        /**
         * Chooses the pattern from the flags: date only gives yyyy_MM_dd_, and time only, or
         * neither, gives _HH_mm.
         */
        public String getSearchPattern() {
            if (hasDate) {
                if (hasTime) {
                    return "yyyy_MM_dd_HH_mm";
                } else {
                    return "yyyy_MM_dd_";
                }
            } else {
                return "_HH_mm";
            }
        }
    }

    public static Date parseDate(final String text) throws IllegalArgumentException {
        // With a null origin zone, the zone comes from an offset in the text or else stays the
        // Calendar default.
        final Dates.CalendarInfo calendarInfo = parseCalendar(text, null);
        return calendarInfo.getDate();
    }

    public static Dates.CalendarInfo parseCalendar(final String text, final TimeZone originsTimeZone)
            throws IllegalArgumentException {
        final Dates.CalendarInfo calendarInfo = new Dates.CalendarInfo();

        int year = 1970;
        int month = 0;
        int day = 1;
        int hour = 0;
        int minute = 0;
        int second = 0;

        Integer offset = null;

        final Matcher yearMonthDay = YEAR_MONTH_DAY_PATTERN.matcher(text);
        if (yearMonthDay.find()) {
            year = Integer.parseInt(yearMonthDay.group(1));
            // Calendar months are zero-based, so 2021-03-05 yields month 2.
            month = Integer.parseInt(yearMonthDay.group(2)) - 1;
            day = Integer.parseInt(yearMonthDay.group(3));
            calendarInfo.hasDate = true;
        }
        final Matcher hourMinuteSecond = HOUR_MINUTE_SECOND_PATTERN.matcher(text);
        if (hourMinuteSecond.find()) {
            hour = Integer.parseInt(hourMinuteSecond.group(1));
            minute = Integer.parseInt(hourMinuteSecond.group(2));
            second = Integer.parseInt(hourMinuteSecond.group(3));
            calendarInfo.hasTime = true;
        }
        // Checked before the offset search, so text that holds only an offset is rejected.
        if (!calendarInfo.isDefined()) {
            throw new IllegalArgumentException("No valid date definition '" + text + "'!");
        }
        final Matcher timeZone = TIME_ZONE_PATTERN.matcher(text);
        if (timeZone.find()) {
            final int sign = "+".equals(timeZone.group(1)) ? 1 : -1;
            offset = sign * Integer.parseInt(timeZone.group(2));
        }

        // getInstance uses the default zone and the current instant; both are overwritten below.
        calendarInfo.calendar = Calendar.getInstance();
        // An offset in the text takes precedence over originsTimeZone. Java's / and % keep the
        // sign, so -0630 becomes -630, which gives -6 hours and -30 minutes, -23400000 ms in
        // total.
        if (offset != null) {
            // "+0630" -> 6h * 3600 * 1000 + 30min * 60 * 1000
            calendarInfo.calendar.setTimeZone(new SimpleTimeZone((offset / 100) * 3600000 + (offset % 100) * 60000, "CTZ"));
        } else if (originsTimeZone != null) {
            calendarInfo.calendar.setTimeZone(originsTimeZone);
        }
        calendarInfo.calendar.set(year, month, day, hour, minute, second);
        // Without this line, the millisecond of the current time from getInstance would remain in
        // the result.
        calendarInfo.calendar.set(Calendar.MILLISECOND, 0);

        return calendarInfo;
    }

    public static String formatDate(final Date date) {
        return DATE_FORMATTER.format(date);
    }

    public static String formatTime(final Date date) {
        return TIME_FORMATTER.format(date);
    }

    public static String formatDateTime(final Date date) {
        return DATETIME_FORMATTER.format(date);
    }

    public static long convertGmtToLocal(final long milliseconds) {
        // Subtracts the default zone's offset at that instant; with a +1h offset, 3600000 is
        // subtracted. convertLocalToGmt adds it instead.
        return milliseconds - TimeZone.getDefault().getOffset(milliseconds);
    }

    public static long convertLocalToGmt(final long milliseconds) {
        return milliseconds + TimeZone.getDefault().getOffset(milliseconds);
    }

    public static Date parseDate(final String dateString, final String... patterns) throws ParseException {
        if (dateString == null) {
            throw new NullPointerException("null date string provided");
        }

        if (patterns.length == 0) {
            throw new IllegalArgumentException("no patterns provided");
        }

        SimpleDateFormat parser = null;
        // One ParsePosition is reused; its index must be reset for each pattern because a
        // successful partial parse moves it forward.
        final ParsePosition pos = new ParsePosition(0);

        for (int i = 0; i < patterns.length; i++) {
            if (i == 0) {
                parser = new SimpleDateFormat(patterns[0]);
            } else {
                // The same SimpleDateFormat instance is reused with the next pattern rather than
                // creating a new one.
                parser.applyPattern(patterns[i]);
            }

            pos.setIndex(0);
            final Date date = parser.parse(dateString, pos);

            // Requires the whole string to be consumed: "2021-03-05x" parsed with yyyy-MM-dd stops
            // at index 10, not 11, so the next pattern is tried.
            if (date != null && pos.getIndex() == dateString.length()) {
                return date;
            }
        }

        throw new ParseException("Unable to parse the date: " + dateString, -1);
    }
}
