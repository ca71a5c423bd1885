package de.galbevo.or.schema;

import de.galbevo.common.util.AbstractComparator;
import de.galbevo.or.ORException;

import java.util.Comparator;

/**
 * This comparator compares entities on the basis of the values of a specific
 * attribute. Which means that this class is a proxy for the comparison
 * operation on one attribute.
 */
public class EntityComparator extends AbstractComparator<Entity> {
   private final String _attributeName;
   private final Comparator _comparator;

   public EntityComparator(final String attributeName) {
      // Without a comparator, values are compared by their natural ordering when both are
      // Comparable.
      this(attributeName, null);
   }

   public EntityComparator(final String attributeName, final Comparator comparator) {
      _attributeName = attributeName;
      _comparator = comparator;
   }

   @Override
   protected int doCompare(final Entity entity1, final Entity entity2) {
      try {
         final Object value1 = entity1.getValue(_attributeName);
         final Object value2 = entity2.getValue(_attributeName);

         // Identical references, including two nulls, compare as equal without touching the
         // comparator.
         if (value1 == value2) {
            return 0;
         }

         // Null sorts before any non-null value.
         if (value1 == null) {
            return -1;
         } else if (value2 == null) {
            return 1;
         }

         // A supplied comparator takes precedence over natural ordering and receives only non-null
         // values.
         if (_comparator != null) {
            return _comparator.compare(value1, value2);
         }

         if (value1 instanceof Comparable && value2 instanceof Comparable) {
            return ((Comparable) value1).compareTo(value2);
         }
      } catch (ORException exc) {
         // values that cannot be read are treated as equal
      }
      // Values that are not both Comparable, and values that cannot be read, all compare as equal,
      // so sorting leaves their relative order to the sort algorithm.
      return 0;
   }
}
