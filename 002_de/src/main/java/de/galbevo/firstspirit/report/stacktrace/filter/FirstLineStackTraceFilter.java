/*
 * Rejects a trace when its first line, as StackTraceUtil returns it, fully matches any regular
 * expression from the same config file the caused-by and line-match filters read.
 */
package de.galbevo.firstspirit.report.stacktrace.filter;

import de.galbevo.firstspirit.report.stacktrace.StackTraceUtil;

import java.util.Collection;
import java.util.LinkedList;

/**
 * <p>Filter für die Erste Zeile des gesamten Textes. </p>
 * <p>Liest seine Konfiguration aus {@link AbstractStackTraceFilter#loadConfig(String)}</p>
 */
public class FirstLineStackTraceFilter extends AbstractStackTraceFilter {
    private static final Collection<String> CONFIG_ENTRIES = loadConfig("line_pattern_runtime_filter.conf");

    @Override
    public boolean accept(final String stackTrace) {
        final String line = StackTraceUtil.getFirstLine(stackTrace);
        for (final String pattern : new LinkedList<String>(CONFIG_ENTRIES)) {
            try {
                // Any exception while matching, such as an invalid pattern, rejects the trace;
                // with no entries the trace is accepted.
                if (line.matches(pattern)) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }
}
