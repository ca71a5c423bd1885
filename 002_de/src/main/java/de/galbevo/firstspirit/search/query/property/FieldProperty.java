package de.galbevo.firstspirit.search.query.property;

/**
 * A property that restricts the field of an element.
 */
public interface FieldProperty extends DataProperty {
    // just a support interface
}
