/*
 * Groups sub-constraints, added through the inherited add, under type OR for visitors to combine.
 */
package de.galbevo.or.query;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.or.ORException;

/**
 * Constraint that joins several sub-constraints with <code>OR</code>.
 */
public class Or extends ComposedConstraint {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;



	@Override
	public Type getType() {
		return Type.OR;
	}



	@HideJavaDoc
	@Override
	public void accept(final de.galbevo.or.query.ConstraintVisitor visitor) throws ORException {
		// Dispatches to visit(Or); the Adaptor base there visits each child.
		visitor.visit(this);
	}
}
