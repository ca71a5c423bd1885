// Stands in for the installer runtime (no registry serves it): compares version strings such as
// "1.8.0_292" or "17.0.2" part by part.
package com.install4j.runtime.util;

public class VersionCheck {

    /** True when version is at least minVersion. A null minVersion admits all, a null version none. */
    public static boolean checkCompatible(String minVersion, String version) {
        if (minVersion == null) {
            return true;
        }
        if (version == null) {
            return false;
        }
        final String[] min = minVersion.trim().split("[._\\-+]");
        final String[] actual = version.trim().split("[._\\-+]");
        for (int i = 0; i < Math.max(min.length, actual.length); i++) {
            final int compare = Long.compare(number(actual, i), number(min, i));
            if (compare != 0) {
                return compare > 0;
            }
        }
        return true;
    }

    private static long number(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        final String digits = parts[index].replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
