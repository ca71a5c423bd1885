package de.galbevo.or.query;

import de.galbevo.or.ORException;

/**
 * Visitor for the {@link de.galbevo.or.query.Constraint} class hierarchy
 */
public interface ConstraintVisitor {

	/**
	 * Visit an <code>And</code> constraint.
	 *
	 * @param constraint the constraint to visit.
	 * @throws ORException
	 */
	void visit(And constraint) throws ORException;

	/**
	 * Visit an <code>Or</code> constraint.
	 *
	 * @param constraint the constraint to visit.
	 * @throws ORException
	 */
	void visit(Or constraint) throws ORException;

	/**
	 * Visit an <code>Equal</code> constraint.
	 *
	 * @param constraint the constraint to visit.
	 * @throws ORException
	 */
	void visit(Equal constraint) throws ORException;

	/**
	 * Visit a <code>NotEqual</code> constraint.
	 *
	 * @param constraint the constraint to visit.
	 * @throws ORException
	 */
	void visit(NotEqual constraint) throws ORException;

	/**
	 * Visit a <code>GreaterThan</code> constraint.
	 *
	 * @param constraint the constraint to visit.
	 * @throws ORException
	 */
	void visit(GreaterThan constraint) throws ORException;

	/**
	 * Visit a <code>GreaterThanEqual</code> constraint.
	 *
	 * @param constraint the constraint to visit.
	 * @throws ORException
	 */
	void visit(GreaterThanEqual constraint) throws ORException;

	/**
	 * Visit a <code>LessThan</code> constraint.
	 *
	 * @param constraint the constraint to visit.
	 * @throws ORException
	 */
	void visit(LessThan constraint) throws ORException;

	/**
	 * Visit a <code>LessThanEqual</code> constraint.
	 *
	 * @param constraint the constraint to visit.
	 */
	void visit(LessThanEqual constraint) throws ORException;

	/**
	 * Visit a <code>Like</code> constraint.
	 *
	 * @param constraint the constraint to visit.
	 */
	void visit(Like constraint) throws ORException;

	/**
	 * Visit an <code>IsNotNull</code> constraint.
	 *
	 * @param constraint the constraint to visit.
	 */
	void visit(IsNotNull constraint) throws ORException;

	/**
	 * Visit an <code>IsNull</code> constraint.
	 *
	 * @param constraint the constraint to visit.
	 */
	void visit(IsNull constraint) throws ORException;

	void visit(ColumnEqual constraint) throws ORException;

	void visit(Join constraint) throws ORException;


	/**
	 * Visit a <code>Sub</code> constraint.
	 *
	 * @param constraint the constraint to visit.
	 * @throws ORException
	 */
	void visit(Sub constraint) throws ORException;

	/**
	 * Visit a <code>NotSub</code> constraint.
	 *
	 * @param constraint the constraint to visit.
	 * @throws ORException
	 */
	void visit(NotSub constraint) throws ORException;


	/**
	 * Visit an <code>In</code> constraint.
	 *
	 * @param constraint the constraint to visit.
	 */
	void visit(In constraint) throws ORException;


	/**
	 * Adapter that simply visits every constraint node in the structure.
	 */
	abstract class Adaptor implements ConstraintVisitor {

		/**
		 * This is a hook for subclasses; it is called for every Compare visit except In, which
		 * does nothing by default.
		 */
		protected void visitCompare(final Compare constraint) { /* nothing to do */ }

		/**
		 * The visit is depth-first in child order, over the unmodifiable view, so children cannot
		 * be added while they are being visited.
		 */
		protected void visitComposedConstraint(final ComposedConstraint constraint) {
			for (final Constraint child : constraint.getConstraints()) {
				// Any ORException thrown by a child propagates and stops traversal of the
				// remaining siblings.
				child.accept(this);
			}
		}

		@Override
		public void visit(final And constraint) throws ORException {
			visitComposedConstraint(constraint);
		}

		@Override
		public void visit(final Or constraint) throws ORException {
			visitComposedConstraint(constraint);
		}

		@Override
		public void visit(final Equal constraint) throws ORException {
			visitCompare(constraint);
		}

		@Override
		public void visit(final NotEqual constraint) throws ORException {
			visitCompare(constraint);
		}

		@Override
		public void visit(final GreaterThan constraint) throws ORException {
			visitCompare(constraint);
		}

		@Override
		public void visit(final GreaterThanEqual constraint) throws ORException {
			visitCompare(constraint);
		}

		@Override
		public void visit(final LessThan constraint) throws ORException {
			visitCompare(constraint);
		}

		@Override
		public void visit(final LessThanEqual constraint) throws ORException {
			visitCompare(constraint);
		}

		@Override
		public void visit(final Like constraint) throws ORException {
			visitCompare(constraint);
		}

		@Override
		public void visit(final IsNotNull constraint) throws ORException { /* nothing to do */ }

		@Override
		public void visit(final IsNull constraint) throws ORException { /* nothing to do */ }

		@Override
		public void visit(final ColumnEqual constraint) throws ORException { /* nothing to do */}

		@Override
		public void visit(final Join constraint) throws ORException { /* nothing to do */}

		@Override
		public void visit(final Sub constraint) throws ORException {
			// Descends into the sub-select's own constraint tree, so a visitor reaches nested
			// queries too. The sub-select is expected to be non-null.
			Select subSelect = constraint.getSubSelect();
			if (subSelect.getConstraint() != null) {
				subSelect.getConstraint().accept(this);
			}
		}

		@Override
		public void visit(final NotSub constraint) throws ORException {
			// Mirrors the Sub visit. Because NotSub extends Sub, a visitor that needs to tell them
			// apart must override both visits.
			Select subSelect = constraint.getSubSelect();
			if (subSelect.getConstraint() != null) {
				subSelect.getConstraint().accept(this);
			}
		}

		@Override
		public void visit(final In constraint) throws ORException {
			// nothing to do
		}
	}
}
