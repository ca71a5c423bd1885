/*
 * Visitor for user constraints, with a deprecated overload for the plain interface.
 */
package de.galbevo.firstspirit.search.query.constraint;

public interface UserConstraintVisitor {

	@Deprecated
	void visit(UserConstraint user);

	void visit(UserConstraintImpl user);
}
