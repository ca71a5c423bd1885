/*
 * Checks the JDK version in a trace's version info line against configured "<major>_<update>"
 * entries and rejects, with a warning, when the update is below the minimum for the same major.
 * The first entry whose major matches, with a trace version that has an update part, decides; with
 * none, the trace is accepted.
 */
package de.galbevo.firstspirit.report.stacktrace.filter;

import de.galbevo.common.StringUtil;
import de.galbevo.common.VersionInfo;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.report.stacktrace.StackTraceUtil;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Filter auf versionen die älter sind als
 */
public class JdkVersionStackTraceFilter extends AbstractStackTraceFilter {
    private static final Class<?> LOGGER = JdkVersionStackTraceFilter.class;

    private static final Collection<String> CONFIG_ENTRIES = loadConfig("jdk_version_filter.conf");

    @Override
    public boolean accept(final String stackTrace) {

        final String firstLine = StackTraceUtil.getVersionInfo(stackTrace);
        if (firstLine.startsWith(VersionInfo.VERSION_INFO_PREFIX)) {
            final String[] split = firstLine.split(";");
            if (split.length >= 1) {
                for (final String entry : new LinkedList<String>(CONFIG_ENTRIES)) {
                    final String[] version = entry.split("_");
                    // The first three characters before '_' form the major key, e.g. "1.8" from
                    // "1.8_151".
                    final String majorIndex = version[0].substring(0, 3);
                    final String minorFsVersionIndex = version[1];
                    // Characters 4 to 12 of the second ';' field, trimmed; if they read
                    // "1.8.0_151", major "1.8" matches and the update part is "151".
                    final String jdkFromLog = split[1].substring(4, 13).trim();
                    if (jdkFromLog.substring(0, 3).equals(majorIndex) && majorIndex.compareTo(jdkFromLog) <= 0) {
                        final String[] jdkObj = jdkFromLog.split("_");
                        if (jdkObj.length == 2) {
                            // The update numbers are compared by value, so "10" sorts above "9".
                            final boolean compatible = StringUtil.compareVersionNumbers(minorFsVersionIndex, jdkObj[1]) <= 0;
                            if (!compatible) {
                                Logging.logWarning("!!! You are using a plain old java version '"
                                        + OsUtil.getJavaVersion() + "'! Try upgrading your jdk-" + jdkFromLog + "  !!!", LOGGER);
                            }
                            // Entry "1.8_121" against update "151" gives compatible; entry
                            // "1.8_161" would reject.
                            return compatible;
                        }
                    }
                }
            }
        }
        return true;
    }
}
