/*
 * Lines are trimmed first, so any existing indentation becomes a single tab, and "..." lines such
 * as "... 5 more" get the same tab as frames.
 */
package de.galbevo.firstspirit.report.stacktrace.crc;

/**
 * Entfernt Leerzeilen und überflüssige Leerzeichen und rückt at-Zeilen einheitlich ein.
 */
class WhitespaceCleanup implements StackTraceCleanup {

    @Override
    public String cleanup(final String stackTrace) {
        final StringBuilder buf = new StringBuilder();
        for (String line : stackTrace.split("\n")) {
            line = line.trim();
            if (!line.isEmpty()) {
                if (line.startsWith("at ") || line.startsWith("...")) {
                    buf.append('\t');
                }
                buf.append(line).append('\n');
            }
        }
        return buf.toString();
    }
}
