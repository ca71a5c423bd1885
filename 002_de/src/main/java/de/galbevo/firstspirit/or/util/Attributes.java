/*
 * Static helpers over schema attributes. One classifies a composed attribute's relation from its
 * own to-one or to-many flag and that of its opposite side. The other builds a short type label
 * for display.
 */
package de.galbevo.firstspirit.or.util;

import de.galbevo.firstspirit.client.editorcomponent.EditorWrapper;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.ComposedAttribute;

/**
 * Attribute utility methods.
 */
public enum Attributes {
  /**
   * No constants, so the enum only holds static methods and is never instantiated.
   */
  ;

  /**
   * Returns the relational cardinality of the given attribute.
   *
   * @param attribute the attribute
   * @return the cardinality
   */
  public static ComposedAttribute.Relation getCardinality(final ComposedAttribute<?> attribute) {
    final ComposedAttribute<?> opposedAttribute = attribute.getOpposedAttribute();
    // A to-one side is ONE2ONE unless the opposite side exists and is to-many; a missing opposite
    // counts as to-one.
    if (attribute.isToOne()) {
      if (opposedAttribute == null || opposedAttribute.isToOne()) {
        return ComposedAttribute.Relation.ONE2ONE;
      } else {
        return ComposedAttribute.Relation.ONE2MANY;
      }
    }
    // A to-many side is MANY2MANY only when the opposite side exists and is also to-many;
    // otherwise, including when there is no opposite, it is ONE2MANY.
    if (attribute.isToMany()) {
      if (opposedAttribute != null && opposedAttribute.isToMany()) {
        return ComposedAttribute.Relation.MANY2MANY;
      } else {
        return ComposedAttribute.Relation.ONE2MANY;
      }
    }
    // An attribute flagged neither to-one nor to-many falls back to ONE2MANY.
    return ComposedAttribute.Relation.ONE2MANY;
  }

  public static String getTypeDisplayName(final Attribute<?> attribute) {
    String result;
    if (attribute instanceof ComposedAttribute) {
      final ComposedAttribute<?> composedAttribute = (ComposedAttribute<?>) attribute;

      // To-many relations are bracketed, so a to-many attribute targeting type Person shows as
      // [Person].
      final String prolog = composedAttribute.isToMany() ? "[" : "";
      final String epilog = composedAttribute.isToMany() ? "]" : "";

      result = prolog + composedAttribute.getTargetType().getName() + epilog;
    } else {
      final Class<?> type = attribute.getType();
      // Any editor wrapper type, subclasses included, gets one fixed label instead of its class
      // name.
      if (EditorWrapper.class.isAssignableFrom(type)) {
        result = "FIRSTspirit-Editor";
      } else {
        result = type.getSimpleName();
      }
    }
    return result;
  }

}
