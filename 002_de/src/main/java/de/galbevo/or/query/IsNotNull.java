package de.galbevo.or.query;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.or.ORException;

/**
 * Constraint that checks if an attribute value is not equal to <code>null</code>.
 */
public class IsNotNull extends AbstractConstraint {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;



	public IsNotNull(final String attributeName) {
		// The attribute name is the only state this constraint holds.
		super(attributeName);
	}



	@Override
	public Type getType() {
		// Maps to NOT_NULL, which the visitor Adaptor treats as a leaf.
		return Type.NOT_NULL;
	}



	@HideJavaDoc
	@Override
	public void accept(final ConstraintVisitor visitor) throws ORException {
		visitor.visit(this);
	}
}
