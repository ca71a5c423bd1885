package de.galbevo.or.query;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.or.ORException;

import java.io.Serializable;

/**
 * Interface for query constraints.
 */
public interface Constraint extends Cloneable, Serializable {

	/**
	 * Type of the constraint.
	 */
	public static enum Type {
		/**
		 * Comparison subclasses map to these constants, e.g. GreaterThan maps to BIGGER and Like
		 * maps to PATTERN.
		 */
		AND,
		OR,
		@HideJavaDoc JOIN,
		EQUAL,
		PATTERN,
		NOT_NULL,
		IS_NULL,
		NOT_EQUAL,
		BIGGER,
		BIGGER_OR_EQUAL,
		SMALLER,
		SMALLER_OR_EQUAL,
		@HideJavaDoc COLUMN_EQUAL,
		@HideJavaDoc NOT_SUB,
		@HideJavaDoc SUB,
		IN,
		@HideJavaDoc UNKNOWN
	}

	/**
	 * Placeholder in attribute names that is replaced by a language abbreviation.
	 */
	@HideJavaDoc String LANGUAGE_TEMPLATE = "%lang%";


	/**
	 * Gets the constraint type of the current attribute.
	 *
	 * @return  the constraint type
	 */
	public Type getType();


	/**
	 * Returns <code>true</code> if the constraint is empty.
	 *
	 * @return true if the constraint is empty
	 */
	public boolean isEmpty();


	/**
	 * Clones the constraint and creates a new instance of constraint.
	 *
	 * @return a clone of this instance.
	 */
	@HideJavaDoc
	Constraint clone() throws CloneNotSupportedException;


	@HideJavaDoc
	void accept(ConstraintVisitor constraintVisitor) throws ORException;
}
