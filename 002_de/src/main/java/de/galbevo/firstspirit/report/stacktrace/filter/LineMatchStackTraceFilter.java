/*
 * Rejects a trace if any of its lines fully matches any pattern from the shared line pattern
 * config; an exception while matching also rejects, and a trace with no matching line is accepted.
 */
package de.galbevo.firstspirit.report.stacktrace.filter;

import java.util.Collection;
import java.util.LinkedList;

public class LineMatchStackTraceFilter extends AbstractStackTraceFilter {
    private static final Collection<String> CONFIG_ENTRIES = loadConfig("line_pattern_runtime_filter.conf");

    @Override
    public boolean accept(final String stackTrace) {
        for (final String line : stackTrace.split("\n")) {
            for (final String pattern : new LinkedList<String>(CONFIG_ENTRIES)) {
                try {
                    if (line.matches(pattern)) {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return true;
    }
}
