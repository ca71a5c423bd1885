/*
 * Collapses a StackOverflowError trace to its repeating frames: among all runs where a block of
 * lines repeats back to back, the run spanning the most newlines wins, and its block's distinct
 * lines come back sorted after the error class name. Any other trace, or one without a repeat, is
 * returned as is.
 */
package de.galbevo.firstspirit.report.stacktrace.crc;

import de.galbevo.common.StringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StackoverflowCleanup implements StackTraceCleanup {

    /**
     * Group 1 is one or more whole lines after a newline; \1+ requires that same block to follow
     * at least once more.
     */
    private static final Pattern PATTERN = Pattern.compile("\\r?\\n((.+\\r?\\n)+)\\1+");

    @Override
    public String cleanup(final String stackTrace) {
        if (stackTrace.startsWith(StackOverflowError.class.getName())) {
            final Matcher matcher = PATTERN.matcher(stackTrace);
            if (matcher.find()) {
                int maxLineCount = countLines(stackTrace, matcher.start(), matcher.end());
                String group = matcher.group(1);
                while (matcher.find()) {
                    final int lines = countLines(stackTrace, matcher.start(), matcher.end());
                    if (lines > maxLineCount) {
                        maxLineCount = lines;
                        group = matcher.group(1);
                    }
                }
                final Collection<String> recursion = new TreeSet<String>(Arrays.asList(group.split("\n")));
                return StackOverflowError.class.getName() + '\n' + StringUtil.toString("\n", recursion) + '\n';
            }
        }
        return stackTrace;
    }

    private static int countLines(final String text, final int startPosition, final int endPosition) {
        int count = 0;
        for (int i = startPosition; i < endPosition; i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }
}
