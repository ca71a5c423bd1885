/*
 * One overload per concrete task constraint type, plus a deprecated catch-all for the plain
 * interface.
 */
package de.galbevo.firstspirit.search.query.constraint;

public interface TaskConstraintVisitor {

	@Deprecated
	void visit(TaskConstraint task);

	void visit(IdTaskConstraint task);

	void visit(ModificationConstraintProviderImpl.ModificationTaskConstraintImpl task);

	void visit(StateConstraintProviderImpl.StateConstraintImpl task);
}
