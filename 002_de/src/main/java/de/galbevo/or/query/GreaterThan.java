package de.galbevo.or.query;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.or.ORException;

/**
 * Constraint that checks if an attribute value is greater than a given value
 * or the value of a query parameter, respectively.
 */
public class GreaterThan extends Compare {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;



	/**
	 * @param	attributeName	attribute to compare with given parameter
	 * @param	parameter comparison parameter.
	 */
	public GreaterThan(final String attributeName, final Parameter parameter) {
		// Parameter form; both forms share Compare's storage.
		super(attributeName, parameter);
	}

	/**
	 * @param	attributeName	attribute to compare with given value
	 * @param	value database value to compare with attribute value
	 */
	public GreaterThan(final String attributeName, final Object value) {
		super(attributeName, value);
	}



	@Override
	public Type getType() {
		// The constant is named BIGGER rather than GREATER.
		return Type.BIGGER;
	}



	@HideJavaDoc
	@Override
	public void accept(final ConstraintVisitor visitor) throws ORException {
		// Selects visit(GreaterThan).
		visitor.visit(this);
	}

}
