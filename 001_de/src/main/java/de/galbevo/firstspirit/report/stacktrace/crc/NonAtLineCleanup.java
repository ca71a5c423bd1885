/*
 * Normalizes a stack trace so that each header line (one followed directly by an at-line) is
 * written as the latest recognized exception line, and at-lines are written trimmed with one
 * leading tab; all other lines are dropped. A first pass recognizes exception lines by class name.
 * If none is found, one second pass accepts any non-empty line not starting with "at". E.g.
 * "java.lang.Exception\nat B" gives "java.lang.Exception\n\tat B\n": Class.forName accepts the
 * first line, its successor starts with "at ", and "at B" switches to at-mode.
 */
package de.galbevo.firstspirit.report.stacktrace.crc;

import java.util.regex.Pattern;

/**
 * java.lang.Exception: A
 * at B
 * <---
 *     java.lang.Exception: A
 *  at B
 */
public class NonAtLineCleanup implements StackTraceCleanup {
    /**
     * Derby-style SQL error lines: "ERROR " followed only by letters and digits, e.g. "ERROR
     * 42X05".
     */
    private static final Pattern DERBY_SQL_PATTERN = Pattern.compile("^ERROR \\p{Alnum}*");
    /**
     * Header sentinel; if it is still set after the first pass, no exception line was recognized.
     */
    private static final String W_T_F = "W.T.F";

    public String cleanup(String stackTrace) {
        return cleanup(stackTrace, false);
    }

    /**
     * With messageLines set, any line not starting with "at" counts as a header line; this is the
     * single fallback pass of one cleanup call.
     */
    private String cleanup(final String stackTrace, final boolean messageLines) {
        final StringBuilder buf = new StringBuilder();
        int index = 0;
        final String[] split = stackTrace.split("\n");
        String firstLine = W_T_F;
        boolean atMode = false;
        for (String line : split) {
            // The tests below use the trimmed line, but addNonAtLine looks at the untrimmed
            // entries of split.
            line = line.trim();
            if (messageLines ? isValidMessageLine(line) : isValidExceptionLine(line)) {
                firstLine = line;
            }
            if (!line.isEmpty()) {
                // firstLine is updated just above, so a recognized header emits itself; otherwise
                // the header is replaced by the latest recognized line before it.
                if (!atMode && addNonAtLine(split, index)) {
                    buf.append(firstLine).append('\n');
                } else {
                    if (line.startsWith("\tat ") || line.startsWith("at ")) {
                        atMode = true;
                        buf.append('\t').append(line).append('\n');
                    }
                }
            }
            index++;
        }

        if (W_T_F.equals(firstLine) && !messageLines) {
            // call again with message
            return cleanup(stackTrace, true);
        }

        return buf.toString();
    }

    private static boolean isValidDerbySqlErrorLine(final String line) {
        if (line != null && !line.isEmpty()) {
            final char last = line.charAt(line.length() - 1);
            String cleaned = line;
            if (last == ':') {
                cleaned = cleaned.substring(0, cleaned.length() - 1);
            }
            if (DERBY_SQL_PATTERN.matcher(cleaned).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts a line, minus one trailing colon, that names a loadable class, consists only of
     * ASCII letters and dots, or matches the Derby error pattern; e.g. "my.app.FooException:" is
     * accepted by the letters-and-dots rule even when no such class exists.
     */
    public static boolean isValidExceptionLine(final String line) {
        if (line != null && !line.isEmpty()) {
            final char last = line.charAt(line.length() - 1);
            String cleaned = line;
            if (last == ':') {
                cleaned = cleaned.substring(0, cleaned.length() - 1);
            }
            try {
                // Class.forName also initializes the named class when it is found.
                Class.forName(cleaned);
                return true;
            } catch (final ClassNotFoundException ignored) {
                if (cleaned.matches("^[a-zA-Z.]*(?!java)")) {
                    return true;
                }
                return isValidDerbySqlErrorLine(cleaned);
            }
        }
        return false;
    }

    /**
     * True when the line at index is non-empty, is not an at-line and the next line is one; the
     * last line is never a header.
     */
    private static boolean addNonAtLine(final String[] stack, final int index) {
        final String currentLine = stack[index];
        final String nextLine = index < stack.length - 1 ? stack[index + 1] : null;
        final String prevLine = index < 0 ? stack[index - 1] : null;

        if (nextLine == null) {
            return false;
        }
        if (!currentLine.startsWith("\tat ")
                && !currentLine.startsWith("at ") &&
                (nextLine.startsWith("\tat ")
                        || nextLine.startsWith("at "))
                && !currentLine.isEmpty() &&
                !"\n".equals(currentLine) &&
                (prevLine == null || !prevLine.startsWith("\tat ")
                        || !prevLine.startsWith("at "))) {
            return true;
        }
        return false;
    }

    private static boolean isValidMessageLine(final String line) {
        return !line.startsWith("at") && !line.startsWith("\tat") && !line.isEmpty();
    }
}
