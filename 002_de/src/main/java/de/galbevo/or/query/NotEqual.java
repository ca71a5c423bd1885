package de.galbevo.or.query;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.or.ORException;

/**
 * Constraint that checks if an attribute value is not equal to a given value
 * or the value of a query parameter, respectively.
 */
public class NotEqual extends Compare {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;


	/**
	 * @param	attributeName	attribute to compare with given parameter
	 * @param	parameter comparison parameter.
	 */
	public NotEqual(final String attributeName, final Parameter parameter) {
		// Parameter form of the not-equal comparison.
		super(attributeName, parameter);
	}

	/**
	 * @param	attributeName	attribute to compare with given value
	 * @param	value database value to compare with attribute value
	 */
	public NotEqual(final String attributeName, final Object value) {
		super(attributeName, value);
	}



	@Override
	public Type getType() {
		// Maps to NOT_EQUAL.
		return Type.NOT_EQUAL;
	}



	@HideJavaDoc
	@Override
	public void accept(final ConstraintVisitor visitor) throws ORException {
		// Selects visit(NotEqual).
		visitor.visit(this);
	}
}
