/*
 * Task constraint that hands itself to a TaskConstraintVisitor overload.
 */
package de.galbevo.firstspirit.search.query.constraint;

public interface VisitableTaskConstraint extends TaskConstraint {

	void visit(TaskConstraintVisitor visitor);
}
