package de.galbevo.firstspirit.store.access.nexport.xml;

import java.lang.reflect.Field;

/**
 * Defines a serializer for a given object and field.
 *
 */
public interface XmlFieldSerializer {

  /**
   * Returns whether or not the serializer is able to serialize a value.
   *
   * @param object special object to check
   * @param field  special field to check
   * @return whether or not the object/field is accepted by the serializer
   */
  boolean accept(Object object, Field field);

  /**
   * Creates a serialized version of the given field.
   *
   * @param xml    xml-node containing the object
   * @param field  field in the object
   * @param object containing the field
   * @return serialized value
   */
  Object serialize(Object xml, Field field, Object object);
}
