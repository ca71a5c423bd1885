package de.galbevo.or.schema;

import java.io.Serializable;

/**
 * An attribute is a part of an {@link de.galbevo.or.schema.EntityType}.
 */
public interface Attribute<T> extends Serializable {
  /**
   * Return the name of this attribute.
   */
  String getName();

  /**
   * Set the name of this attribute.
   * Use with caution! It's not possible to set the name of an attribute
   * already added to an entity type!
   */
  void setName(String name);

  /**
   * Return the mapping name of this attribute.
   */
  String getDisplayText();

  /**
   * Return the value type of this attribute.
   */
  Class<T> getType();

  /**
   * Indicates whether this attribute is required.
   * Even primitive types may return null for their value and will
   * therefore typically be declared as NOT required.
   * A required attribute, however, has to get a value in order
   * to be persisted to the database.
   */
  boolean isRequired();

  /**
   * Set the required state of this attribute.
   */
  void setRequired(boolean required);

  /**
   * Return validator of this attribute or null.
   */
  Validator<T> getValidator();

  /**
   * Set validator for this attribute. The validator may be null.
   */
  void setValidator(Validator<T> validator);

  /**
   * Indicates whether this attribute contains a valid value or not.
   *
   * @param value Value to validate.
   */
  boolean isValid(T value);

  /**
   * Returns true if this attribute is readonly else false.
   */
  boolean isReadOnly();

  /**
   * Set readonly property of this attribute.
   */
  void setReadOnly(boolean readOnly);

  /**
   * Return owner of this attribute. If this attribute isn't added to an EntityType
   * the return value is null.
   */
  EntityType getOwner();

  /**
   * Return true if this attribute is a key attribute else false.
   */
  boolean isKey();

  /**
   * Return true if this attribute is visible else false.
   */
  boolean isVisible();
}
