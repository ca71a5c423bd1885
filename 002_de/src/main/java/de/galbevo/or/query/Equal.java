package de.galbevo.or.query;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.or.ORException;

/**
 * Constraint that checks if an attribute value is equal to a given value
 * or the value of a query parameter, respectively.
 */
public class Equal extends Compare {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;


	/**
	 * @param	attributeName attribute to compare with given parameter
	 * @param	parameter comparison parameter.
	 */
	public Equal(final String attributeName, final Parameter parameter) {
		// Parameter form: the value is resolved later from the parameter identifier.
		super(attributeName, parameter);
	}

	/**
	 * @param	attributeName	attribute to compare with given value
	 * @param	value database value to compare with attribute value
	 */
	public Equal(final String attributeName, final Object value) {
		// Because the overload is chosen at compile time, passing a Parameter typed as Object
		// lands here and leaves getParameter null.
		super(attributeName, value);
	}



	@Override
	public Type getType() {
		// The type name EQUAL matches the class name, unlike several siblings.
		return Type.EQUAL;
	}



	@HideJavaDoc
	@Override
	public void accept(final ConstraintVisitor visitor) throws ORException {
		visitor.visit(this);
	}
}
