package de.galbevo.firstspirit.search.query;

import de.galbevo.firstspirit.search.query.constraint.ElementConstraint;

import java.io.Serializable;

/**
 * Allows to specify additional constraints for the selection of elements.
 */
public interface ElementSelect extends Serializable {

    /**
     * Adds more selection criteria for elements.
     * Constraints are interpreted by an OR-connection.
     *
     * @param constraints
     *            array of constraints to select elements for
     */
    void add(ElementConstraint... constraints);
}
