/*
 * Rejects a trace when its caused-by line, as StackTraceUtil finds it, fully matches any
 * configured regular expression; a null line is accepted.
 */
package de.galbevo.firstspirit.report.stacktrace.filter;

import de.galbevo.firstspirit.report.stacktrace.StackTraceUtil;

import java.util.Collection;
import java.util.LinkedList;

/**
 * <p>Filter für die Caused-by-Zeile des gesamten Textes. </p>
 * <p>Liest seine Konfiguration aus {@link AbstractStackTraceFilter#loadConfig(String)}</p>
 */
public class CausedByLineStackTraceFilter extends AbstractStackTraceFilter {
    private static final Collection<String> CONFIG_ENTRIES = loadConfig("line_pattern_runtime_filter.conf");

    @Override
    public boolean accept(final String stackTrace) {
        final String line = StackTraceUtil.getCausedByLine(stackTrace);
        // Iterates over a copy of the shared list; an invalid pattern or other exception rejects
        // the trace instead of propagating.
        for (final String pattern : new LinkedList<String>(CONFIG_ENTRIES)) {
            try {
                if (line != null && line.matches(pattern)) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }
}
