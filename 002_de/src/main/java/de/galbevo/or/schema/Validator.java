package de.galbevo.or.schema;

import java.io.Serializable;

/**
 * Used to declare in-memory validation rules for a role, domain or relation attribute.
 * It is checked before setting a value for the corresponding object.
 */
public interface Validator<T> extends Serializable
{
	/**
	 * Plain check without exception; checkValidity is the variant that throws.
	 */
	public boolean isValid(T value);

	/**
	 * Checks the validity of a value before it is set at a entity attribute. In case of errors an exception is thrown,
	 * otherwise the value is returned.
	 * @param entity the entity for which the value is set
	 * @param attribute the entity's attribute to be set
	 * @param value the attribute's new value
	 * @return the value
	 * @throws IllegalArgumentException if value no valid for the attribute
	 */
	public T checkValidity(Entity entity, Attribute<T> attribute, T value) throws IllegalArgumentException;

	/**
	 * True if null passes validation.
	 */
	public boolean isNullAllowed();
}
