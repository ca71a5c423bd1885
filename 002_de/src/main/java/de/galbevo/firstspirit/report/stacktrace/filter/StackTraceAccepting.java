package de.galbevo.firstspirit.report.stacktrace.filter;

import java.util.Arrays;

/**
 * <p>
 * Hiermit lässt sich ein Stacktrace auf seine Gültigkeit überprüfen hinsicht des Anlegens als Report im Stern. {@link #accept(String)}
 * ist hierfür die Zentrale Methode Gemappt sind hier die jeweiligen {@link StackTraceFilter} hierfür.
 * </p>
 */
public class StackTraceAccepting {
    /**
     * The filters are checked in this order and the first rejection wins. The JDK filter is not in
     * this list.
     */
    private static final Iterable<StackTraceFilter> FILTERS = Arrays.<StackTraceFilter>asList(
            new FirstLineStackTraceFilter(),
            new CausedByLineStackTraceFilter(),
            new LineMatchStackTraceFilter(),
            new FsVersionStackTraceFilter()
    );

    private StackTraceAccepting() {
    }

    public static boolean accept(final String stacktrace) {
        // A null trace is never accepted.
        if (stacktrace == null) {
            return false;
        }

        for (final StackTraceFilter stackTraceFilter: FILTERS) {
            try {
                if (!stackTraceFilter.accept(stacktrace)) {
                    return false;
                }
            } catch (Exception ignored) {
                return false;
            }
        }

        return true;
    }
}
