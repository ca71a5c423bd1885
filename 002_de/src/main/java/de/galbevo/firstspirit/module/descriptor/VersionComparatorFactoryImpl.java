/*
 * Hands out one shared comparator that orders version strings by parsing both into Maven
 * ComparableVersion objects on every comparison; the same stateless instance is returned to all
 * callers.
 */
package de.galbevo.firstspirit.module.descriptor;

import java.util.Comparator;

import org.apache.maven.artifact.versioning.ComparableVersion;

/**
 * Default implementation of {@link VersionComparatorFactory}
 */
public class VersionComparatorFactoryImpl implements VersionComparatorFactory {

    private static final Comparator<String> INSTANCE = new Comparator<String>() {

        @Override
        public int compare(final String firstVersion, final String secondVersion) {
            // Both strings are parsed again on each call, with no caching; numeric parts compare
            // as numbers, so "1.10" sorts after "1.9", not before it as plain text order would.
            final ComparableVersion comp1 = new ComparableVersion(firstVersion);
            final ComparableVersion comp2 = new ComparableVersion(secondVersion);
            return comp1.compareTo(comp2);
        }
    };

    @Override
    public Comparator<String> createVersionComparator() {
        return INSTANCE;
    }
}
