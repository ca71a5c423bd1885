/*
 * Starts a query's select part: elements, users or tasks, each method taking only constraints of
 * its own family, for example UserConstraint for users and TaskConstraint for tasks.
 */
package de.galbevo.firstspirit.search.query.factory;

import de.galbevo.firstspirit.search.query.ElementSelect;
import de.galbevo.firstspirit.search.query.TaskSelect;
import de.galbevo.firstspirit.search.query.UserSelect;
import de.galbevo.firstspirit.search.query.constraint.ElementConstraint;
import de.galbevo.firstspirit.search.query.constraint.TaskConstraint;
import de.galbevo.firstspirit.search.query.constraint.UserConstraint;

public interface SelectFactory {

	ElementSelect elements(ElementConstraint... constraints);

	UserSelect users(UserConstraint... constraints);

	TaskSelect tasks(TaskConstraint... constraints);

}
