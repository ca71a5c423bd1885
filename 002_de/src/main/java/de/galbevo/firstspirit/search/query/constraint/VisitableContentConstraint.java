/*
 * Lets a content constraint accept a ContentConstraintVisitor for double dispatch.
 */
package de.galbevo.firstspirit.search.query.constraint;

public interface VisitableContentConstraint {

	void visit(ContentConstraintVisitor visitor);
}
