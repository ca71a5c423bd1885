package de.galbevo.firstspirit.or.util;

import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.Entity;

import java.util.Collection;

/**
 * Helper for restoring entities with relation values.
 */
public final class RestoreUtil {

  private RestoreUtil() {
  }

  /** Returns whether any composed attribute of the entity holds a non-empty collection value. */
  public static boolean entityHadManyToManyRelationshipValues(final Entity entity) {
    // True only when some composed attribute holds a non-empty Collection; null or non-collection
    // values never count.
    return entity.getEntityType().getAttributes().stream()
        .filter(attribute -> attribute instanceof ComposedAttribute)
        .map(attribute -> entity.getValue(attribute.getName()))
        .anyMatch(composedAttribute -> composedAttribute instanceof Collection
            && !((Collection<?>) composedAttribute).isEmpty());
  }

}
