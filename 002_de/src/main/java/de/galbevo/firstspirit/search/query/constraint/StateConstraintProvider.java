/*
 * Builds state task constraints fluently; each result can chain further named or createdBy calls.
 */
package de.galbevo.firstspirit.search.query.constraint;

public interface StateConstraintProvider {

	StateConstraint named(String name);

	StateConstraint createdBy(String userName);

	interface StateConstraint extends StateConstraintProvider, TaskConstraint {
	}
}
