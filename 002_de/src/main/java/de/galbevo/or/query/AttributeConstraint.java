package de.galbevo.or.query;

/**
 * Interface for constraints which compares an attribute value.
 */
public interface AttributeConstraint extends Constraint {

	/**
	 * Returns the name of the attribute to check.
	 *
	 * @return name of the attribute to check
	 */
	public String getAttributeName();
}
