package de.galbevo.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common string functions (log dates, sizes, durations, joining, parsing).
 */
public class StringUtil {

  /** Line break used in log messages. */
  public static final String LINE_BREAK = System.getProperty("line.separator", "\n");

  /** Date layout of log output, e.g. "31.01.2024 23:59:59,123". */
  private static final String LOG_DATE_PATTERN = "dd.MM.yyyy HH:mm:ss,SSS";
  private static final String LOG_DATE_PATTERN_NO_MILLIS = "dd.MM.yyyy HH:mm:ss";
  /** Date layout of file name time stamps, e.g. "20240131_235959". */
  private static final String FILE_DATE_PATTERN = "yyyyMMdd_HHmmss";
  /**
   * Matches "${name}". Group 1 is the name without braces and cannot contain '}'.
   */
  private static final Pattern SYSTEM_PROPERTY = Pattern.compile("\\$\\{([^}]+)\\}");
  /**
   * Multiline mode anchors ^ at every line, so each "at ...access$123(...)" line is removed
   * together with its "\n" or "\r\n".
   */
  private static final Pattern ACCESS_METHOD_LINE = Pattern.compile("(?m)^\\s*at [^\\n]*\\.access\\$\\d+\\([^\\n]*\\)\\r?\\n?");


  /** Units for {@link #getHumanReadableSize}; {@code DYNAMIC} picks the unit by magnitude. */
  public enum SizeUnit {
    /**
     * The order is used through ordinal. DYNAMIC must stay first and the units must ascend,
     * because BYTE.ordinal() is the base and each step up is a factor of 1024.
     */
    DYNAMIC(""), BYTE("B"), KILO_BYTE("KB"), MEGA_BYTE("MB"), GIGA_BYTE("GB"), TERA_BYTE("TB");

    private final String _symbol;

    SizeUnit(final String symbol) {
      _symbol = symbol;
    }

    public String getSymbol() {
      return _symbol;
    }

    @Override
    public String toString() {
      return _symbol;
    }
  }


  protected StringUtil() {
    // static helpers only
  }


  public static boolean isEmpty(final String s) {
    return s == null || s.length() == 0;
  }


  /** True for null, empty or whitespace only. */
  public static boolean isVoid(final String s) {
    return s == null || s.trim().length() == 0;
  }


  /** Null-safe trim. */
  public static String trim(final String s) {
    return s == null ? null : s.trim();
  }


  /** Null-safe comparison; null sorts first. */
  public static int compare(final String s1, final String s2) {
    if (s1 == null) {
      return s2 == null ? 0 : -1;
    }
    return s2 == null ? 1 : s1.compareTo(s2);
  }


  public static boolean startsWith(final String s, final String prefix) {
    return s != null && prefix != null && s.startsWith(prefix);
  }


  public static boolean startsWithIgnoreCase(final String s, final String prefix) {
    // A prefix longer than s gives false rather than throwing.
    return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
  }


  public static boolean containsIgnoreCase(final String s, final String part) {
    if (s == null || part == null) {
      return false;
    }
    // If part is longer than s, max is negative and the loop does not run. An empty part matches
    // at index 0.
    final int max = s.length() - part.length();
    for (int i = 0; i <= max; i++) {
      if (s.regionMatches(true, i, part, 0, part.length())) {
        return true;
      }
    }
    return false;
  }


  /** Replaces every occurrence of {@code oldPattern} in {@code source} by {@code newPattern}. */
  public static String replaceInString(final String source, final String oldPattern, final String newPattern) {
    // An empty oldPattern would match between every character, so the source is returned
    // unchanged. A null newPattern deletes the matches.
    if (source == null || oldPattern == null || oldPattern.length() == 0) {
      return source;
    }
    return source.replace(oldPattern, newPattern == null ? "" : newPattern);
  }


  /** Replaces {@code ${name}} by the system property {@code name}; unknown names stay. */
  public static String replaceSystemProperties(final String s) {
    if (s == null) {
      return null;
    }
    final Matcher matcher = SYSTEM_PROPERTY.matcher(s);
    final StringBuffer result = new StringBuffer(s.length());
    while (matcher.find()) {
      final String value = System.getProperty(matcher.group(1));
      // quoteReplacement keeps '$' and '\' in property values literal. An unknown name is put back
      // as the original "${name}" text.
      matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
    }
    matcher.appendTail(result);
    return result.toString();
  }


  /** Keeps only the characters of {@code s} that occur in {@code allowedChars}. */
  public static String stripIllegalChars(final String s, final String allowedChars) {
    if (s == null) {
      return null;
    }
    final StringBuilder result = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      final char c = s.charAt(i);
      // allowedChars must not be null. If it is empty, the result is empty.
      if (allowedChars.indexOf(c) >= 0) {
        result.append(c);
      }
    }
    return result.toString();
  }


  /** Removes accents (diacritical marks), e.g. "é" gives "e". */
  public static String deAccent(final String s) {
    if (s == null) {
      return null;
    }
    // NFD splits an accented letter into a base letter and a combining mark, and the marks are
    // then dropped. Letters without a decomposition, such as "ß", stay as they are.
    return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
  }


  /** Escapes &lt;, &gt;, &amp; and &quot; as entities. */
  public static String normalize(final String s) {
    return de.galbevo.firstspirit.common.StringUtil.normalize(s);
  }


  /** Wraps the value in double quotes (escaping quotes and backslashes) unless it is a plain word. */
  public static String quoteIfNecessary(final String value) {
    if (value == null) {
      return "\"\"";
    }
    // An empty string is not plain, so it comes back as "\"\"", the same as null.
    boolean plain = value.length() > 0;
    for (int i = 0; plain && i < value.length(); i++) {
      final char c = value.charAt(i);
      // Character decides what a letter is, so non-ASCII letters such as "ä" also count as plain.
      plain = Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
    }
    if (plain) {
      return value;
    }
    final StringBuilder result = new StringBuilder(value.length() + 2).append('"');
    for (int i = 0; i < value.length(); i++) {
      final char c = value.charAt(i);
      if (c == '"' || c == '\\') {
        result.append('\\');
      }
      result.append(c);
    }
    return result.append('"').toString();
  }


  /** Splits at the given regular expression; null or empty input gives an empty list. */
  public static List<String> explode(final String s, final String delimiterRegex) {
    if (s == null || s.length() == 0) {
      return new ArrayList<String>();
    }
    // String.split drops trailing empty strings, so "a,b,," split at "," gives [a, b]. The list is
    // new, so callers may change it.
    return new ArrayList<String>(Arrays.asList(s.split(delimiterRegex)));
  }


  /** Joins the elements with ", ". */
  public static String toString(final Object[] objects) {
    return toString(", ", objects);
  }


  /** Joins the elements with ", ". */
  public static String toString(final Iterable<?> objects) {
    return toString(", ", objects);
  }


  public static String toString(final String delimiter, final Object[] objects) {
    if (objects == null) {
      return "";
    }
    final StringBuilder result = new StringBuilder();
    for (int i = 0; i < objects.length; i++) {
      if (i > 0) {
        result.append(delimiter);
      }
      // Null elements are appended as "null".
      result.append(objects[i]);
    }
    return result.toString();
  }


  public static String toString(final String delimiter, final Iterable<?> objects) {
    if (objects == null) {
      return "";
    }
    final StringBuilder result = new StringBuilder();
    // The delimiter goes only between elements: [a, b, c] gives "a, b, c".
    for (final Iterator<?> it = objects.iterator(); it.hasNext(); ) {
      result.append(it.next());
      if (it.hasNext()) {
        result.append(delimiter);
      }
    }
    return result.toString();
  }


  public static String toStringWithDelimiter(final String delimiter, final Object... objects) {
    return toString(delimiter, objects);
  }


  /** Reads the whole stream with the given encoding (the stream is not closed). */
  public static String readString(final InputStream in, final String encoding) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final byte[] buffer = new byte[8192];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
    // The whole stream is held in memory. An unknown encoding name throws
    // UnsupportedEncodingException.
    return out.toString(encoding);
  }


  /** Reads the whole reader (the reader is not closed). */
  public static String readString(final Reader reader) throws IOException {
    final StringBuilder result = new StringBuilder();
    final char[] buffer = new char[8192];
    int read;
    while ((read = reader.read(buffer)) != -1) {
      result.append(buffer, 0, read);
    }
    return result.toString();
  }


  /**
   * Gives the index in {@code source} of the 1-based line and column, or -1 if they lie outside.
   */
  public static int computeIndexFromLineAndColumn(final String source, final int line, final int column) {
    if (source == null || line < 1 || column < 1) {
      return -1;
    }
    int index = 0;
    for (int l = 1; l < line; l++) {
      index = source.indexOf('\n', index);
      if (index == -1) {
        return -1;
      }
      index++;
    }
    int end = source.indexOf('\n', index);
    if (end == -1) {
      end = source.length();
    }
    final int result = index + column - 1;
    // The column may point one past the line's last character, at the '\n' or the end of the text,
    // but no further.
    return result <= end ? result : -1;
  }


  /** Compares dotted version numbers part by part numerically, e.g. "10.10" &gt; "10.8". */
  public static int compareVersionNumbers(final String v1, final String v2) {
    // '.', '-' and '_' all separate parts, so "1.2-3" compares like "1.2.3".
    final String[] p1 = v1.split("[.\\-_]");
    final String[] p2 = v2.split("[.\\-_]");
    for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
      // Missing parts count as 0, so "1.0" equals "1". A part without leading digits, such as
      // "beta", also counts as 0.
      final long n1 = i < p1.length ? leadingNumber(p1[i]) : 0;
      final long n2 = i < p2.length ? leadingNumber(p2[i]) : 0;
      if (n1 != n2) {
        return n1 < n2 ? -1 : 1;
      }
    }
    return 0;
  }


  private static long leadingNumber(final String s) {
    int end = 0;
    while (end < s.length() && Character.isDigit(s.charAt(end))) {
      end++;
    }
    // Only the first 18 digits are used, so Long.parseLong cannot overflow. Trailing letters are
    // ignored, e.g. "10rc1" gives 10.
    return end == 0 ? 0 : Long.parseLong(s.substring(0, Math.min(end, 18)));
  }


  // ---- stack traces

  /** The stack trace of the throwable as text, without lines of synthetic access methods. */
  public static String stackTraceToString(final Throwable throwable) {
    if (throwable == null) {
      return "";
    }
    final StringWriter out = new StringWriter();
    throwable.printStackTrace(new PrintWriter(out, false));
    return removeAccessMethodLines(out.toString());
  }


  /** The stack trace of the throwable preceded by the system and version information. */
  public static String stackTraceToStringWithVersionInfo(final Throwable throwable) {
    return Logging.stackTraceToString(throwable);
  }


  /** Removes stack trace lines of compiler generated {@code access$nnn} methods. */
  public static String removeAccessMethodLines(final String trace) {
    return trace == null ? null : ACCESS_METHOD_LINE.matcher(trace).replaceAll("");
  }


  // ---- dates

  /** The current time in log format. */
  public static String getDateString() {
    return getDateString(System.currentTimeMillis());
  }


  /** The given time in log format ("dd.MM.yyyy HH:mm:ss,SSS"). */
  public static String getDateString(final long time) {
    // SimpleDateFormat is not thread-safe, so each call makes a new one. The default time zone and
    // locale apply.
    return new SimpleDateFormat(LOG_DATE_PATTERN).format(new Date(time));
  }


  /** Appends the current time in log format. */
  public static void appendDateString(final StringBuffer buffer) {
    buffer.append(getDateString());
  }


  /** Appends the current time in log format. */
  public static void appendDateString(final StringBuilder buffer) {
    buffer.append(getDateString());
  }


  /** Appends the time of the calendar as "dd.MM.yyyy HH:mm:ss". */
  public static void appendDateStringWithoutMillis(final StringBuffer buffer, final Calendar cal) {
    final SimpleDateFormat format = new SimpleDateFormat(LOG_DATE_PATTERN_NO_MILLIS);
    // Formats in the calendar's own time zone, not the default one.
    format.setTimeZone(cal.getTimeZone());
    buffer.append(format.format(cal.getTime()));
  }


  /**
   * Parses a date in log format; text after the date is ignored.
   *
   * @throws NumberFormatException if the text does not start with a date in log format
   */
  public static Date parseDateString(final String s) {
    if (s == null) {
      // Null throws the same exception type as bad text, so callers catch only one.
      throw new NumberFormatException("null");
    }
    final SimpleDateFormat format = new SimpleDateFormat(LOG_DATE_PATTERN);
    // Non-lenient parsing makes impossible values such as month 13 fail instead of rolling over.
    format.setLenient(false);
    final ParsePosition position = new ParsePosition(0);
    // With a ParsePosition, parsing stops after the date without failing on trailing text. Leading
    // whitespace is trimmed first.
    final Date date = format.parse(s.trim(), position);
    // With a ParsePosition, a failed parse returns null instead of throwing ParseException.
    if (date == null) {
      throw new NumberFormatException("not a log date: " + s);
    }
    return date;
  }


  /** The time as "yyyyMMdd_HHmmss" for file names; null means now. */
  public static String getFileDateString(final Date date) {
    return new SimpleDateFormat(FILE_DATE_PATTERN).format(date != null ? date : new Date());
  }


  /** Parses a time stamp made by {@link #getFileDateString(Date)}; text after it is ignored. */
  public static Date parseFileDateString(final String s) {
    return Logging.parseFileDateString(s);
  }


  // ---- durations

  /** A duration as [-]H:MM:SS.mmm. */
  public static String getDurationString(final long millis) {
    return de.galbevo.firstspirit.common.StringUtil.getDurationString(millis);
  }


  /** A duration in words, e.g. "2d 3h 4min 5s" or "250ms". */
  public static String getHumanReadableDuration(final long millis) {
    if (millis < 0) {
      return '-' + getHumanReadableDuration(-millis);
    }
    if (millis < 1000L) {
      // Below one second the milliseconds are shown. Above it they are cut off, not rounded: 1999
      // gives "1s".
      return millis + "ms";
    }
    long seconds = millis / 1000L;
    final long days = seconds / 86400L;
    seconds %= 86400L;
    final long hours = seconds / 3600L;
    seconds %= 3600L;
    final long minutes = seconds / 60L;
    seconds %= 60L;
    final StringBuilder result = new StringBuilder();
    if (days > 0) {
      result.append(days).append("d ");
    }
    // Once a larger unit is shown, the smaller ones follow even when zero: 90000000 ms gives "1d
    // 1h 0min 0s".
    if (days > 0 || hours > 0) {
      result.append(hours).append("h ");
    }
    if (days > 0 || hours > 0 || minutes > 0) {
      result.append(minutes).append("min ");
    }
    return result.append(seconds).append('s').toString();
  }


  /** The duration from {@code start} until now in words. */
  public static String getFromHumanReadableDuration(final long start) {
    return getFromHumanReadableDuration(start, System.currentTimeMillis());
  }


  /** The duration from {@code start} until {@code stop} in words. */
  public static String getFromHumanReadableDuration(final long start, final long stop) {
    // A stop before start gives a negative duration with a leading "-".
    return getHumanReadableDuration(stop - start);
  }


  // ---- numbers and sizes

  /** The number with at most {@code fractionDigits} digits after the point. */
  public static String getFormattedNumber(final double number, final int fractionDigits) {
    return createFormat(fractionDigits, 0).format(number);
  }


  /** A percentage value (0..100) as text, e.g. "42%". */
  public static String getPercentString(final double percent) {
    // Rounds to a whole percent with DecimalFormat's default half-even rounding: 42.5 gives "42%".
    return getFormattedNumber(percent, 0) + '%';
  }


  /** The unit {@code size} bytes are shown in: {@code unit} itself unless it is DYNAMIC. */
  public static SizeUnit getHumanReadableSizeUnit(final long size, final SizeUnit unit) {
    if (unit != SizeUnit.DYNAMIC) {
      return unit;
    }
    final SizeUnit[] units = SizeUnit.values();
    int index = SizeUnit.BYTE.ordinal();
    // Only the magnitude counts, so a negative size picks the same unit as a positive one.
    // Example: 1536 divides once to 1.5, giving KILO_BYTE. The largest unit is TERA_BYTE.
    double value = Math.abs((double) size);
    while (value >= 1024 && index < units.length - 1) {
      value /= 1024;
      index++;
    }
    return units[index];
  }


  public static String getHumanReadableSize(final long size, final SizeUnit unit, final boolean trimZeros) {
    return getHumanReadableSize(size, unit, trimZeros, 2);
  }


  public static String getHumanReadableSize(final long size, final SizeUnit unit, final boolean trimZeros, final int fractionDigits) {
    // With trimZeros, no minimum fraction digits are forced: 1536 with 2 digits gives "1.5 KB",
    // not "1.50 KB".
    return getHumanReadableSize(size, unit, trimZeros, fractionDigits, trimZeros ? 0 : fractionDigits);
  }


  /**
   * The size in bytes as text with unit (1024 bytes per kilobyte), e.g. "1.5 KB".
   *
   * @param trimZeros ignored here, the fraction digits are given
   */
  public static String getHumanReadableSize(final long size, final SizeUnit unit, final boolean trimZeros, final int maxFractionDigits, final int minFractionDigits) {
    final SizeUnit target = getHumanReadableSizeUnit(size, unit);
    // The ordinal distance from BYTE is the power of 1024: KILO_BYTE divides by 1024, MEGA_BYTE by
    // 1024 squared.
    final double value = size / Math.pow(1024, target.ordinal() - SizeUnit.BYTE.ordinal());
    // BYTE never shows fraction digits.
    final int max = target == SizeUnit.BYTE ? 0 : maxFractionDigits;
    // The minimum is capped at the maximum because DecimalFormat raises its maximum when a larger
    // minimum is set.
    return createFormat(max, Math.min(max, minFractionDigits)).format(value) + ' ' + target.getSymbol();
  }


  private static DecimalFormat createFormat(final int maxFractionDigits, final int minFractionDigits) {
    // Locale.ENGLISH always gives '.' as the decimal point, and the pattern "0" adds no grouping
    // separators.
    final DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    // Negative digit counts are treated as 0.
    format.setMaximumFractionDigits(Math.max(0, maxFractionDigits));
    format.setMinimumFractionDigits(Math.max(0, minFractionDigits));
    return format;
  }
}
