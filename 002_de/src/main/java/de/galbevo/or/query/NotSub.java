package de.galbevo.or.query;

import de.galbevo.or.ORException;

/**
 * Constraint that checks if an attribute value is not equal to one of the
 * values of a given sub-select.
 */
public class NotSub extends Sub {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;


	/**
	 *
	 * @param attributeName	attribute to compare with the values of the sub-select
	 * @param subSelect sub-select
	 * @param subSelectAttributeName attribute of the sub-select to use its values
	 *
	 */
	public NotSub(final String attributeName, final Select subSelect, final String subSelectAttributeName) {
		// All state lives in Sub; only the type and the visitor overload differ.
		super(attributeName, subSelect, subSelectAttributeName);
	}

	/**
	 *
	 * @param attributeName	attribute to compare with the values of the sub-select
	 * @param subSelectAttributeName attribute of the sub-select to use its values
	 *
	 */
	public NotSub(final String attributeName, final String subSelectAttributeName) {
		// This form has no sub-select, so the Adaptor's visit would fail on a null getSubSelect
		// unless one is set later.
		super(attributeName, subSelectAttributeName);
	}

	@Override
	public NotSub clone() throws CloneNotSupportedException {
		// Narrows the return type; the copying is done by Sub's clone.
		return (NotSub)super.clone();
	}



	@Override
	public Type getType() {
		return Type.NOT_SUB;
	}



	@Override
	public void accept(final ConstraintVisitor visitor) throws ORException {
		// Selects visit(NotSub) rather than visit(Sub).
		visitor.visit(this);
	}

}
