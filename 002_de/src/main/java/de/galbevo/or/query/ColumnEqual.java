package de.galbevo.or.query;

import de.galbevo.or.ORException;

/**
 * Constraint that checks if and attribute is equal to a certain value
 */
public class ColumnEqual extends AbstractConstraint {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * This value is kept as given; it is not copied when the constraint is cloned.
	 */
	private final Object _value;

	/**
	 * @param attributeName	attribute to compare with given value
	 */
	public ColumnEqual(final String attributeName, final Object value) {
		super(attributeName);
		_value = value;
	}

	@Override
	public void accept(final ConstraintVisitor visitor) throws ORException {
		// Selects visit(ColumnEqual), which the Adaptor treats as a leaf with nothing to visit.
		visitor.visit(this);
	}

	@Override
	public Type getType() {
		return Type.COLUMN_EQUAL;
	}

	/**	 Returns the value the attribute is compared with.*/
	public Object getValue() {
		return _value;
	}

	@Override
	public String toString() {
		// No space after the comma, unlike the base format, e.g. "COLUMN_EQUAL,a=b".
		return getType() + "," + getAttributeName() + '=' + _value;
	}
}
