package de.galbevo.or.schema;

import de.galbevo.common.util.AbstractComparator;
import de.galbevo.common.util.StringComparator;

/**
 * Compares attributes by name, optionally sorting key attributes first.
 */
public class AttributeComparator extends AbstractComparator<Attribute> {
   private static final StringComparator NAME_COMPARATOR = new StringComparator(true);
   private final boolean preferKeyAttribute;

   /**
    * Creates an attribute name comparator which does not prefer key attributes.
    */
   public AttributeComparator() {
      this(false);
   }

   /**
    * Creates an attribute name comparator.
    *
    * @param preferKeyAttributes A value indicating whether the key attributes are sorted first.
    */
   public AttributeComparator(boolean preferKeyAttributes) {
      preferKeyAttribute = preferKeyAttributes;
   }

   @Override
   protected int doCompare(final Attribute attr1, final Attribute attr2) {
      // With key preference on, a key attribute sorts before a non-key one regardless of name; two
      // keys or two non-keys fall through to the name comparison.
      if (preferKeyAttribute) {
         if (attr1.isKey() && !attr2.isKey()) {
            return -1;
         } else if (!attr1.isKey() && attr2.isKey()) {
            return 1;
         }
      }
      // Names are compared with a StringComparator built with true, the same setting used for
      // entity type names.
      return NAME_COMPARATOR.compare(attr1.getName(), attr2.getName());
   }
}
