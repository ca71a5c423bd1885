/*
 * Drops each stack frame whose class and method equal those of the frame directly before it, and
 * keeps all other lines in place.
 */
package de.galbevo.firstspirit.report.stacktrace.crc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes a consecutive series of same method calls.
 */
class ConsecutiveMethodCallsCleanup implements StackTraceCleanup {
    /**
     * Group 1 is everything between "at " and the first "(", e.g. "a.B.run" for "\tat
     * a.B.run(B.java:10)". The line number is ignored, so a following "\tat a.B.run(B.java:12)" is
     * skipped.
     */
    private static final Pattern SIGNATURE = Pattern.compile("^\\s*at ([^\\(]+)(\\(.*$|$)");

    @Override
    public String cleanup(String stackTrace) {
        final StringBuilder buf = new StringBuilder();
        String signature = null;
        for (String line : stackTrace.split("\n")) {
            if (line.matches("^\\s*at .*")) {
                String lastSignature = signature;
                final Matcher matcher = SIGNATURE.matcher(line);
                signature = null;
                if (matcher.find()) {
                    signature = matcher.group(1);
                }
                if ((lastSignature != null) && lastSignature.equals(signature)) {
                    continue;
                }
            }
            buf.append(line).append('\n');
        }
        return buf.toString();
    }
}
