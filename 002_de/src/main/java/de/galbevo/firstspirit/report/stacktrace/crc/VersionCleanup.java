/*
 * Removes every line starting with "FSVersion=", so traces differing only in that line clean to
 * the same text; kept lines end with a newline.
 */
package de.galbevo.firstspirit.report.stacktrace.crc;

public class VersionCleanup implements StackTraceCleanup {

    @Override
    public String cleanup(final String stackTrace) {
        final StringBuilder buf = new StringBuilder();
        for (final String line : stackTrace.split("\n")) {
            if (!line.startsWith("FSVersion=")) {
                buf.append(line).append('\n');
            }
        }
        return buf.toString();
    }
}
