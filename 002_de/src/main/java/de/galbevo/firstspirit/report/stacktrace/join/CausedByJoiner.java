/*
 * Merges each "Caused by:" section of a trace with the frames around it, and returns only what
 * ends up in the frame buffer. One pass sends lines seen before the first frame to
 * firstLinesBuffer and frames to buffer. A "Caused by:" line pulls itself and the lines after it
 * into causedByBuffer, up to a "... N more" marker or the end of input. The line that stopped that
 * scan picks the merge. A marker splices the cause with the elided tail frames. A CallerStack
 * cause is appended to the frames. With no marker anywhere in the trace, the cause is put in front
 * of the frames.
 */
package de.galbevo.firstspirit.report.stacktrace.join;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.control.CallerStack;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.report.stacktrace.StackTraceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

class CausedByJoiner implements StackJoiner {

    /**
     * find() runs over the whole trace, so one marker line anywhere keeps join's prepend branch
     * from running.
     */
    private static final Pattern MORE_LOOK_AHEAD = Pattern.compile(".*... \\d+ more$", Pattern.MULTILINE);

    /**
     * If any of these is found anywhere in the trace, join returns the trace unchanged.
     */
    private final Collection<Pattern> _doNotJoin = new ArrayList<Pattern>();

    CausedByJoiner() {
        // stack traces containing one of these exceptions are not joined
        _doNotJoin.add(Pattern.compile(".*Caused by: java\\.sql\\.SQLException:", Pattern.MULTILINE));
        //postgreSQL-Exception
        _doNotJoin.add(Pattern.compile(".*Caused by: org\\.postgresql\\.util\\.PSQLException:", Pattern.MULTILINE));
        // These two have no "Caused by:" prefix, so they also match the top exception line.
        _doNotJoin.add(Pattern.compile(".*java\\.sql\\.SQLSyntaxErrorException:", Pattern.MULTILINE));
        _doNotJoin.add(Pattern.compile(".*java\\.lang\\.OutOfMemoryError:", Pattern.MULTILINE));
    }

    public String join(final String stackTrace) {
        if(!StringUtil.containsIgnoreCase(stackTrace, StackTraceJoiner.CAUSED_BY)) {
            return stackTrace;
        }

        if (doNotJoin(stackTrace)) {
            return stackTrace;
        }

        // Only buffer is returned. Lines left in firstLinesBuffer at the end are dropped unless
        // handleCallerStack moves them into buffer first.
        final StringBuilder firstLinesBuffer = new StringBuilder();
        final StringBuilder buffer = new StringBuilder();
        final StringBuilder causedByBuffer = new StringBuilder();
        final Scanner scanner = new Scanner(stackTrace);

        try {
            // Turns true at the first frame line and false at each "Caused by:" line and after
            // each marker. The lines between a cause and the next frame therefore go to
            // firstLinesBuffer.
            boolean bufferStart = false;
            while(scanner.hasNextLine()) {
                String line = scanner.nextLine();

                if(line.trim().isEmpty()) {
                    continue;
                }

                if(StackTraceUtil.lineMatchesPattern(StackTraceJoiner.AT, line) && !bufferStart) {
                    bufferStart = true;
                }

                boolean callerStack = false;
                if(StackTraceUtil.lineMatchesPattern(StackTraceJoiner.CAUSED_BY, line)) {
                    bufferStart = false;
                    // A cause raised by CallerStack with "called from" is merged by
                    // handleCallerStack instead of the other two paths.
                    callerStack = StackTraceUtil.lineMatchesPattern("Caused by:.*" + CallerStack.class.getName() + ": called from", line);
                    // When this loop ends, line holds either the marker or the final input line.
                    while(scanner.hasNextLine() && !line.matches("^.*... \\d+ more$")) {
                        causedByBuffer.append(line).append('\n');
                        line = scanner.nextLine();

                        // Without this, a final line that is not a marker would never reach
                        // causedByBuffer, because the loop stops before appending it.
                        if(!scanner.hasNextLine() && !line.matches("^.*... \\d+ more$")) {
                            causedByBuffer.append(line).append('\n');
                        }
                    }
                }

                if(line.matches("^.*... \\d+ more$")) {
                    handleMoreMarker(buffer, causedByBuffer, line);
                    // The marker line itself then goes to firstLinesBuffer.
                    bufferStart = false;
                } else if(callerStack) {
                    handleCallerStack(firstLinesBuffer, buffer, causedByBuffer);
                } else if(causedByBuffer.length() > 0 && !MORE_LOOK_AHEAD.matcher(stackTrace).find()) {
                    causedByBuffer.append(buffer);
                    buffer.delete(0, buffer.length());
                    buffer.append(causedByBuffer);
                    causedByBuffer.delete(0, causedByBuffer.length());
                    firstLinesBuffer.delete(0, firstLinesBuffer.length());
                }

                // Comes after the merge branches, so the line that ended a cause scan is still
                // stored in buffer or firstLinesBuffer.
                if(bufferStart) {
                    buffer.append(line).append('\n');
                } else {
                    firstLinesBuffer.append(line).append('\n');
                }
            }
        } finally {
            IoUtil.safeClose(scanner);
        }

        return StackTraceUtil.cleanFirstLineCausedBy(buffer.toString().trim()).trim();
    }

    private boolean doNotJoin(final CharSequence stackTrace) {
        for(final Pattern pattern : _doNotJoin) {
            if(pattern.matcher(stackTrace).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * causedByBuffer already holds the cause lines. Frames copied from buffer are appended to it,
     * the result becomes the new buffer, and causedByBuffer is emptied.
     */
    private static void handleMoreMarker(final StringBuilder buffer, final StringBuilder causedByBuffer, final String line) {
        final int moreCount = StackTraceUtil.getMoreClauseCount(line) + 1; // Add 1 because + ... $X more$ should be included
        // If buffer begins with a cause header, written as is or in lower case, it is replaced by
        // StackTraceUtil.stripUntilFirstAt's result before its lines are counted.
        if(buffer.indexOf(StackTraceJoiner.CAUSED_BY) == 0
                || buffer.indexOf(StackTraceJoiner.CAUSED_BY.toLowerCase(Locale.ENGLISH)) == 0) {
            final String at = StackTraceUtil.stripUntilFirstAt(buffer.toString());
            buffer.delete(0, buffer.length());
            buffer.append(at);
        }
        final String[] moreLines = buffer.toString().split("\n");
        final int length = moreLines.length;
        final int at = moreCount > length ? 0 : StackTraceUtil.lineIndexOfPattern(buffer.toString(), StackTraceJoiner.AT) + 1;
        for(int i = at; i < moreCount && i < length; i++) {
            causedByBuffer.append(moreLines[i]).append('\n');
        }
        buffer.delete(0, buffer.length());
        buffer.append(causedByBuffer);
        causedByBuffer.delete(0, causedByBuffer.length());
    }

    /**
     * Does nothing unless the cause text begins with "Caused by:" in either case, and it leaves
     * causedByBuffer as it is. Otherwise the stripped cause is appended to buffer. If buffer then
     * starts with a frame, the header lines are moved in front of it.
     */
    private static void handleCallerStack(final StringBuilder firstLinesBuffer, final StringBuilder buffer, final StringBuilder callerStackCausedByBuffer) {
        if(callerStackCausedByBuffer.indexOf(StackTraceJoiner.CAUSED_BY) == 0
                || callerStackCausedByBuffer.indexOf(StackTraceJoiner.CAUSED_BY.toLowerCase(Locale.ENGLISH)) == 0) {
            final String at = StackTraceUtil.stripUntilFirstAt(callerStackCausedByBuffer.toString());
            buffer.append(at);
            if(StackTraceUtil.lineIndexOfPattern(buffer.toString(), StackTraceJoiner.AT) == 0) {
                buffer.insert(0, firstLinesBuffer);
                firstLinesBuffer.delete(0, firstLinesBuffer.length());
            }
        }
    }
}
