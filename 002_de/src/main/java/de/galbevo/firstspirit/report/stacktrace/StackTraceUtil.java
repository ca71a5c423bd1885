package de.galbevo.firstspirit.report.stacktrace;

import de.galbevo.common.VersionInfo;
import de.galbevo.firstspirit.report.stacktrace.crc.VersionCleanup;

/**
 * One-stop shop for stacktrace/throwable operations.
 */
public class StackTraceUtil {
    public static final String CAUSED_BY = "Caused by:";

    private StackTraceUtil() {

    }

    /**
     * Reads the version information from stack trace.
     *
     * @param stackTrace the stack trace which contains version info
     * @return version info line, or the first line of the stack trace when no version info prefix was found
     */
    public static String getVersionInfo(String stackTrace) {
        // The returned line starts at the version prefix, so any text before the prefix on that
        // line is dropped.
        String stack = stackTrace;
        if (!stackTrace.startsWith(VersionInfo.VERSION_INFO_PREFIX)) {
            final int start = stackTrace.indexOf(VersionInfo.VERSION_INFO_PREFIX);
            if (-1 < start) {
                stack = stackTrace.substring(start);
            }
        }
        // Only the first line after the prefix is kept; for an empty input the split yields one
        // empty element, so "" comes back.
        final String[] split = stack.split("\n");
        return (split.length > 0) ? split[0] : "";
    }

    /**
     * Returns the first line of the stacktrace after {@link VersionCleanup}.
     *
     * @see VersionCleanup
     */
    public static String getFirstLine(String stackTrace) {
        // The first line is taken after version cleanup, so it reflects whatever VersionCleanup
        // leaves at the top.
        final String stack = new VersionCleanup().cleanup(stackTrace);
        final String[] split = stack.split("\n");
        return (split.length > 0) ? split[0] : "";
    }

    /**
     * Returns the first "Caused by:" hit, stripped to 'Caused by: '
     */
    public static String getCausedByLine(String stackTrace) {
        return getCausedByLine(stackTrace, true);
    }

    /**
     * Keeps only the 'at ' lines of the source.
     *
     * @param source the source
     * @return the 'at ' lines, each ending with a line break
     */
    public static String stripUntilFirstAt(final String source) {
        final StringBuilder buf = new StringBuilder();
        for (String s : source.split("\n")) {
            // A line that starts with "Caused by: " is excluded even when it also holds "at ", so
            // only frame lines remain.
            if (!lineMatchesPattern(CAUSED_BY + " ", s) && lineMatchesPattern("at ", s)) {
                buf.append(s).append('\n');
            }
        }
        return buf.toString();
    }

    /**
     * Keeps only the 'Caused by: ' lines of the source.
     *
     * @param source the source
     * @return the 'Caused by: ' lines, each ending with a line break
     */
    public static String getUntilFirstAt(final String source) {
        final StringBuilder buf = new StringBuilder();
        for (String s : source.split("\n")) {
            // This is the mirror of stripUntilFirstAt: it keeps cause lines and drops any line
            // that begins with "at ".
            if (lineMatchesPattern(CAUSED_BY + " ", s) && !lineMatchesPattern("at ", s)) {
                buf.append(s).append('\n');
            }
        }
        return buf.toString();
    }

    /**
     * @param stackTrace    The full stack trace.
     * @param stripCausedBy if false, will return the full line, stripped to 'Caused by: ...'; otherwise, just give the exception-classname ignoring 'Caused by: ...'
     */
    public static String getCausedByLine(String stackTrace, boolean stripCausedBy) {
        for (String line : stackTrace.split("\n")) {
            // Leading whitespace before "Caused by: " is allowed, and the trailing space is
            // required, so a bare "Caused by:" line never matches.
            if (line.matches("^\\s*" + CAUSED_BY + " .*")) {
                return stripCausedBy(stripCausedBy, line);
            }
        }
        // Null, not "", signals that no cause line was found; callers must check for it.
        return null;
    }

    /**
     * First line could contain a message after the first ':'
     *
     * @param stackTrace The full stack trace.
     * @return the stack trace without the first line's message and without the 'Caused by:' prefix
     */
    public static String cleanFirstLineCausedBy(String stackTrace) {
        // Only the first line is searched for the message colon; the rest of the trace is kept
        // unchanged.
        final String firstLine = stackTrace.split("\n")[0];
        // usually the first line looks like: java.lang.reflect.UndeclaredThrowableException: java.lang.OutOfMemoryError: Java heap space
        final int causedByCharslength = CAUSED_BY.length();
        // If the line has no "Caused by:", indexOf gives -1 and the search starts at index 9 (-1 +
        // 10). A colon inside the first 9 characters is then missed.
        final int message = firstLine.indexOf(':', firstLine.indexOf(CAUSED_BY) + causedByCharslength);
        if (message > -1) {
            final int newline = stackTrace.indexOf('\n');
            // The first line is cut before its message colon and the remaining lines are appended
            // from the first newline onward.
            String substring = stackTrace.substring(0, message) + (newline > -1 ? stackTrace.substring(newline, stackTrace.length()) : "");
            return substring.replaceFirst(CAUSED_BY, "");
        }
        // The leading space after "Caused by:" is kept here, because only the 10 characters of the
        // prefix itself are removed.
        return (stackTrace.startsWith(CAUSED_BY)) ? stackTrace.substring(causedByCharslength, stackTrace.length()) : stackTrace;
    }

    /**
     * Cuts the line at the first ':' after 'Caused by: '.
     *
     * @param stripCausedBy if false, won't strip 'Caused by: ...' part.
     * @param line          The line to parse.
     * @return The line up to the first ':' after 'Caused by: '
     */
    public static String stripCausedBy(boolean stripCausedBy, String line) {
        // The length includes the space after the prefix: 10 + 1 = 11 characters.
        final int causedByCharslength = CAUSED_BY.length() + 1;
        // The colon search starts after "Caused by: ", so the colon of the prefix itself never
        // counts as the message separator.
        final int message = line.indexOf(':', line.indexOf(CAUSED_BY + " ") + causedByCharslength);
        if (message > -1) {
            String substring = line.substring(0, message);
            return stripCausedBy ? substring.replaceFirst(CAUSED_BY + " ", "") : substring;
        }
        // With no message colon, the first 11 characters are cut off. This assumes the line starts
        // with "Caused by: " and has no leading whitespace.
        return stripCausedBy ? line.substring(causedByCharslength, line.length()) : line;
    }

    /**
     * Determine the first line index of input.
     *
     * @param stackTrace input.
     * @param pattern    The regex pattern.
     * @return The first line that matches pattern or -1.
     */
    public static int lineIndexOfPattern(final String stackTrace, final String pattern) {
        int i = 0;
        for (String line : stackTrace.split("\n")) {
            // The index counts lines produced by splitting on "\n", starting at 0.
            if (lineMatchesPattern(pattern, line)) return i;
            i++;
        }
        return -1;
    }

    /**
     * @param pattern Regex pattern.
     * @param line    Input.
     * @return true, if line matches pattern.
     */
    public static boolean lineMatchesPattern(String pattern, String line) {
        // The pattern is inserted into the regex as is, so regex metacharacters in it keep their
        // meaning. Leading whitespace on the line is allowed.
        return line.matches("^\\s*" + pattern + ".*");
    }

    /**
     * Returns the 'x' of 'at ... x more' clause.
     *
     * @param stackTrace The trace.
     * @return the 'x' of 'at ... x more' or -1
     */
    public static int getMoreClause(String stackTrace) {
        for (String line : stackTrace.split("\n")) {
            // The unescaped "..." matches any three characters, not only literal dots.
            if (line.matches("^\\s*... \\d+ more$")) {
                return getMoreClauseCount(line);
            }
        }
        return -1;
    }

    /**
     * Returns the 'x' of 'at ... x more' clause.
     *
     * @param line a line that is checked for an 'at ... x more' clause.
     * @return the 'x' of 'at ... x more' or -1
     */
    public static int getMoreClauseCount(String line) {
        if (line.matches("^\\s*... \\d+ more$")) {
            try {
                // A count too large for int raises NumberFormatException, which is swallowed so
                // that -1 is returned.
                return Integer.parseInt(line.replaceAll("^\\s*... (\\d+) more$", "$1"));
            } catch (NumberFormatException ignore) {
            }
        }
        return -1;
    }
}
