/*
 * Accepts a trace whose version info line shows a release at or above at least one configured
 * minimum; traces without the version prefix, and every trace when the config is empty, are
 * accepted.
 */
package de.galbevo.firstspirit.report.stacktrace.filter;

import de.galbevo.common.StringUtil;
import de.galbevo.common.VersionInfo;
import de.galbevo.firstspirit.report.stacktrace.StackTraceUtil;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Filtert Fehler aus FirstSpirit-Versionen heraus, die älter sind als die konfigurierten.
 */
public class FsVersionStackTraceFilter extends AbstractStackTraceFilter {
    private static final Collection<String> CONFIG_ENTRIES = loadConfig("fs_version_filter.conf");

    @Override
    public boolean accept(final String stackTrace) {
        final String firstLine = StackTraceUtil.getVersionInfo(stackTrace);
        if (firstLine.startsWith(VersionInfo.VERSION_INFO_PREFIX)) {
            final String[] split = firstLine.split(";");
            boolean nice = true;
            if (split.length >= 1) {
                // Takes the text between the prefix and the first ';', then cuts at '#' and turns
                // each '_' plus following non-digits into '.', so "5.2_R3#7" becomes "5.2.3".
                String minorFsVersionIndex = split[0].substring(VersionInfo.VERSION_INFO_PREFIX.length(), firstLine.indexOf(';')).trim();
                minorFsVersionIndex = minorFsVersionIndex.contains("#") ? minorFsVersionIndex.substring(0, minorFsVersionIndex.indexOf('#')) : minorFsVersionIndex;
                minorFsVersionIndex = minorFsVersionIndex.replaceAll("_\\D*", ".");
                for (final String entry : new LinkedList<String>(CONFIG_ENTRIES)) {
                    // The comparison is part by part, numeric parts by value, so "5.10" sorts above "5.9".
                    final int compareTo = StringUtil.compareVersionNumbers(minorFsVersionIndex, entry);
                    if (compareTo >= 0) {
                        return true;
                    }
                    // Reached only when this entry is higher, so the trace is rejected once every
                    // entry exceeds its version.
                    nice = false;
                }
                return nice;
            }
        }
        return true;
    }
}
