package de.galbevo.firstspirit.module.descriptor;

import java.util.Comparator;

/**
 * A factory for version comparators
 */
public interface VersionComparatorFactory {

    /**
     * Creates a new comparator instance for version strings
     * 
     * @return The new comparator instance
     */
    Comparator<String> createVersionComparator();
}
