package de.galbevo.firstspirit.search.query.property;

/**
 * An interface for different kinds of data properties.
 */
public interface DataProperty {
    // just marker interface
}
