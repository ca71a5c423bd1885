package de.galbevo.firstspirit.report.stacktrace.crc;

import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Drops everything before the first exception line followed by an "at" line and reduces that
 * exception line to the exception class name; falls back to message lines if no exception line is found.
 */
class CleanToFirstExceptionMessageLine implements StackTraceCleanup {
    /**
     * The pattern only requires a dot somewhere before the first whitespace, so "a.b: msg" passes
     * and a bare "Foo" does not.
     */
    private static final Pattern EXCEPTION_MATCHING_PATTERN = Pattern.compile("^([\\S]*\\.)(.*)");
    public String cleanup(String stackTrace) {
        // Falls back once to message lines when no exception line is found; each call starts
        // again with the exception-line test.
        final String result = cleanup(stackTrace, false);
        return result != null ? result : cleanup(stackTrace, true);
    }

    /**
     * @return the cleaned trace, or null if no exception line was found and messageLines is false
     */
    private String cleanup(final String stackTrace, final boolean messageLines) {
        final Scanner scanner = new Scanner(stackTrace);

        final StringBuilder stringBuilder = new StringBuilder();
        String exceptionLine = "";
        String lastLine = "";
        boolean atLineDetected = false;
        while (scanner.hasNextLine()) {
            final String line = scanner.nextLine();
            if (!atLineDetected) {
                // An "at" line only counts once a candidate exception line has been seen; earlier
                // "at" lines are ignored.
                if (line.startsWith("\tat ") && !exceptionLine.isEmpty()) {
                    // Lines starting "at line"/"at Line" are not frames and must not end the
                    // search.
                    if (!line.startsWith("\tat line") && !line.startsWith("\tat Line")) {
                        atLineDetected = true;

                        // exceptionLine is always non-empty here, so lastLine is never appended.
                        if (!exceptionLine.isEmpty()) {
                            stringBuilder.append(exceptionLine)
                                    .append('\n');
                        } else {
                            stringBuilder.append(lastLine)
                                    .append('\n');
                        }
                        stringBuilder.append(line)
                                .append('\n');
                    }
                } else {
                    // The last qualifying line before the first frame wins, because later matches
                    // overwrite earlier ones.
                    final String validExceptionLine = messageLines ? isValidMessageLine(line) : isValidExceptionLine(line);
                    if (validExceptionLine != null) {
                        exceptionLine = validExceptionLine;
                    }
                }
            } else {
                stringBuilder.append(line)
                        .append('\n');
            }
            lastLine = line;
        }
        // Without an exception line the caller retries with any non-"at", non-empty line as the
        // header; the builder of this pass is discarded.
        if (exceptionLine.isEmpty() && !messageLines) {
            return null;
        }

        // trim drops the trailing newline; with no frame found the result is empty.
        return stringBuilder.toString().trim();
    }

    private String isValidExceptionLine(final String line) {
        final int indexOf = findDelimiter(line);
        if (indexOf > -1) {
            final String exceptionClassname = line.substring(0, indexOf);
            if (NonAtLineCleanup.isValidExceptionLine(exceptionClassname)) {
                if (line.matches(EXCEPTION_MATCHING_PATTERN.pattern())) {
                    return exceptionClassname;
                }
            }
        }
        return null;
    }

    /**
     * Example: "a.B: x" gives 3, "a.B x" gives 3, "a.B" gives 3 (whole length).
     */
    private int findDelimiter(final String msg) {
        int indexOf = msg.indexOf(':');
        indexOf = indexOf == -1 ? msg.indexOf(' ') : indexOf;
        indexOf = indexOf == -1 ? msg.length() : indexOf;
        return indexOf;
    }

    private String isValidMessageLine(final String line) {
        return !line.startsWith("at") && !line.startsWith("\tat") && !line.isEmpty() ? line : null;
    }
}
