package de.galbevo.or.query;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.or.ORException;

/**
 * Constraint that checks if an attribute value is "like" a given value or
 * the value of a query parameter, respectively.
 */
public class Like extends Compare {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;


	/**
	 * @param	attributeName	attribute to compare with given parameter
	 * @param	parameter comparison parameter
	 */
	public Like(final String attributeName, final Parameter parameter) {
		// Parameter form; the pattern value is supplied later.
		super(attributeName, parameter);
	}

	/**
	 * @param	attributeName	attribute to compare with given value
	 * @param	value database value to compare with attribute value
	 */
	public Like(final String attributeName, final Object value) {
		super(attributeName, value);
	}



	@Override
	public Type getType() {
		// Like maps to PATTERN.
		return Type.PATTERN;
	}



	@HideJavaDoc
	@Override
	public void accept(final ConstraintVisitor visitor) throws ORException {
		// Selects visit(Like), which the Adaptor routes to visitCompare.
		visitor.visit(this);
	}
}
