package de.galbevo.firstspirit.search.query;

import de.galbevo.firstspirit.search.query.constraint.TaskConstraint;

/**
 * Allows to specify additional constraints for the selection of tasks.
 */
public interface TaskSelect {

    /**
     * Adds more selection criteria for tasks.
     * Constraints are interpreted by an OR-connection.
     * 
     * @param constraints
     *            array of constraints to select tasks for
     */
    public void add(TaskConstraint... constraints);

}
