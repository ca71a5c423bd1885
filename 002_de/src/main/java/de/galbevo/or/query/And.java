package de.galbevo.or.query;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.or.ORException;

/**
 * Constraint that joins several sub-constraints with <code>AND</code>.
 */
public class And extends ComposedConstraint {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;



	/**
	 * Default constructor.
	 */
	public And() { }

	/**
	 * Constructor that adds the given constraint as sub-constraint.
	 *
	 * @param	constraint sub-constraint
	 */
	public And(final Constraint constraint) {
		// add ignores null and duplicates, so new And(null) yields a constraint with no children.
		add(constraint);
	}

	/**
	 * Constructor that adds two constraints.
	 *
	 * @param	constraint1 sub-constraint to add
	 * @param	constraint2 sub-constraint to add
	 */
	public And(final Constraint constraint1, final Constraint constraint2) {
		// If both arguments are equal, only the first is kept, because add skips duplicates.
		add(constraint1);
		add(constraint2);
	}



	@Override
	public Type getType() {
		// The constant returned here identifies the node kind, while accept chooses the visitor
		// overload by static type.
		return Type.AND;
	}



	@HideJavaDoc
	@Override
	public void accept(final ConstraintVisitor visitor) throws ORException {
		// Double dispatch: the compile-time type of this selects visit(And).
		visitor.visit(this);
	}
}
