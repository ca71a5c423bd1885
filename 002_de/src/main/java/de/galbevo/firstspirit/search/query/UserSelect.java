package de.galbevo.firstspirit.search.query;

import de.galbevo.firstspirit.search.query.constraint.UserConstraint;

/**
 * Allows to specify additional constraints for the selection of users.
 */
public interface UserSelect {

    /**
     * Adds more selection criteria for users.
     * Constraints are interpreted by an OR-connection.
     * 
     * @param constraints
     *            array of constraints to select users for
     */
    public void add(UserConstraint... constraints);

}
