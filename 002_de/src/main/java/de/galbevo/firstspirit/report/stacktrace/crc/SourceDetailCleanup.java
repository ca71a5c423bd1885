/*
 * Strips the source location from frames by cutting each line at its last '(', so "\tat
 * a.B.c(B.java:12)" becomes "\tat a.B.c"; lines without '(' pass unchanged.
 */
package de.galbevo.firstspirit.report.stacktrace.crc;

class SourceDetailCleanup implements StackTraceCleanup {
    private final boolean _keepInternal;

    SourceDetailCleanup(final boolean keepInternal) {
        _keepInternal = keepInternal;
    }

    @Override
    public String cleanup(final String stackTrace) {
        final StringBuilder buf = new StringBuilder();
        for (String line : stackTrace.split("\n")) {
            // With keepInternal set, frames under de.galbevo keep their source details. Only the
            // last parenthesis is cut.
            if (!_keepInternal || !line.matches("^\\s*at de\\.galbevo\\..*")) {
                final int bracket = line.lastIndexOf('(');
                if (bracket > -1) {
                    line = line.substring(0, bracket);
                }
            }
            buf.append(line).append('\n');
        }
        return buf.toString();
    }
}
