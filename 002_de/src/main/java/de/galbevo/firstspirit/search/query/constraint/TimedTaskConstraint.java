/*
 * Package-private time bounds, after and before, for modification task constraints.
 */
package de.galbevo.firstspirit.search.query.constraint;

interface TimedTaskConstraint {

	ModificationConstraintProvider.ModificationTaskConstraint after(long time);

	ModificationConstraintProvider.ModificationTaskConstraint before(long time);
}
