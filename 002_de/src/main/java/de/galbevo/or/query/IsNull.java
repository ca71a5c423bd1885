package de.galbevo.or.query;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.or.ORException;

/**
 * Constraint that checks if an attribute value is equal to <code>null</code>.
 */
public class IsNull extends AbstractConstraint {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;


	public IsNull(final String attributeName) {
		// The attribute name is the only state this constraint holds.
		super(attributeName);
	}


	@Override
	public Type getType() {
		// Maps to IS_NULL, which the Adaptor treats as a leaf.
		return Type.IS_NULL;
	}



	@HideJavaDoc
	@Override
	public void accept(final ConstraintVisitor visitor) throws ORException {
		visitor.visit(this);
	}
}
