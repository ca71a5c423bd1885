package de.galbevo.or.query;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.or.ORException;

/**
 * Constraint that checks if an attribute value is less or equal than a given value
 * or the value of a query parameter, respectively.
 */
public class LessThanEqual extends Compare {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;


	/**
	 * @param	attributeName	attribute to compare with given parameter
	 * @param	parameter comparison parameter.
	 */
	public LessThanEqual(final String attributeName, final Parameter parameter) {
		// Parameter form of the less-or-equal comparison.
		super(attributeName, parameter);
	}

	/**
	 * @param	attributeName	attribute to compare with given value
	 * @param	value database value to compare with attribute value
	 */
	public LessThanEqual(final String attributeName, final Object value) {
		super(attributeName, value);
	}



	@Override
	public Type getType() {
		// The constant is named SMALLER_OR_EQUAL.
		return Type.SMALLER_OR_EQUAL;
	}



	@HideJavaDoc
	@Override
	public void accept(final ConstraintVisitor visitor) throws ORException {
		// Selects visit(LessThanEqual).
		visitor.visit(this);
	}
}
