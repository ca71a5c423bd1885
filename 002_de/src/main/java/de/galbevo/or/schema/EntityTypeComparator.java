package de.galbevo.or.schema;

import de.galbevo.common.util.AbstractComparator;
import de.galbevo.common.util.StringComparator;

/**
 * Compares two entity type by comparing the entity type name.
 */
public class EntityTypeComparator extends AbstractComparator<EntityType> {
   private static final StringComparator NAME_COMPARATOR = new StringComparator(true);

   @Override
   protected int doCompare(final EntityType et1, final EntityType et2) {
      // Entity types are ordered only by name, using the same StringComparator setting as
      // attribute names.
      return NAME_COMPARATOR.compare(et1.getName(), et2.getName());
   }
}
