/*
 * When the last line mentions "Caused by:" in any case, removes that line and every other line
 * that mentions it. Otherwise it returns the trace unchanged.
 */
package de.galbevo.firstspirit.report.stacktrace.crc;

import de.galbevo.common.StringUtil;

class LastLineCleaner implements StackTraceCleanup {

    @Override
    public String cleanup(String stackTrace) {
        final StringBuilder buffer = new StringBuilder();
        final String[] split = stackTrace.split("\n");
        // split drops trailing empty strings, so this is the last non-empty line, e.g. "E\n\tat
        // a\nCaused by: F\n" yields "E\n\tat a".
        final String lastLine = split[split.length - 1];
        if (StringUtil.containsIgnoreCase( lastLine, "Caused by:")) {
            for (int i = split.length - 1; i >= 0; i--) {
                String s = split[i];
                if (i < split.length - 1) {
                    if (!StringUtil.containsIgnoreCase(s, "Caused by:")) {
                        buffer.insert(0, s + '\n');
                    }
                }
            }
            return buffer.toString().trim();
        }
        return stackTrace;
    }

}
