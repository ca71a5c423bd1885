package de.galbevo.or.query;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.or.ORException;

/**
 * Constraint that checks if an attribute value is less than a given value
 * or the value of a query parameter, respectively.
 */
public class LessThan extends Compare {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;


	/**
	 * @param	attributeName	attribute to compare with given parameter
	 * @param	parameter comparison parameter.
	 */
	public LessThan(final String attributeName, final Parameter parameter) {
		// Parameter form of the less-than comparison.
		super(attributeName, parameter);
	}

	/**
	 * @param	attributeName	attribute to compare with given value
	 * @param	value database value to compare with attribute value
	 */
	public LessThan(final String attributeName, final Object value) {
		super(attributeName, value);
	}



	@Override
	public Type getType() {
		// The constant is named SMALLER rather than LESS.
		return Type.SMALLER;
	}



	@HideJavaDoc
	@Override
	public void accept(final ConstraintVisitor visitor) throws ORException {
		// Selects visit(LessThan).
		visitor.visit(this);
	}

}
