/*
 * Drops every line ending in a "... N more" marker, where the dots match any character, and ends
 * each kept line with a newline.
 */
package de.galbevo.firstspirit.report.stacktrace.crc;

class MoreCleanup implements StackTraceCleanup {

    @Override
    public String cleanup(final String stackTrace) {
        final StringBuilder buffer = new StringBuilder();
        for (final String line : stackTrace.split("\n")) {
            if (line.matches("^.*... \\d+ more$")) {
                continue;
            }
            buffer.append(line).append('\n');
        }
        return buffer.toString();
    }
}
