/*
 * Element constraint that hands itself to an ElementConstraintVisitor overload.
 */
package de.galbevo.firstspirit.search.query.constraint;

public interface VisitableElementConstraint extends ElementConstraint {

	void visit(ElementConstraintVisitor visitor);
}
