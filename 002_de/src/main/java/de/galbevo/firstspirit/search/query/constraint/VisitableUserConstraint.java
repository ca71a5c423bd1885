/*
 * Lets a constraint accept a UserConstraintVisitor for double dispatch.
 */
package de.galbevo.firstspirit.search.query.constraint;

public interface VisitableUserConstraint {

	void visit(UserConstraintVisitor visitor);
}
