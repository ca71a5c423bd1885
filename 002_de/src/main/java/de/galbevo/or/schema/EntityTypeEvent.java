package de.galbevo.or.schema;

/**
 * Event describing an attribute added to or removed from an entity type.
 */
public class EntityTypeEvent {
   private final Attribute _attribute;

   public EntityTypeEvent(final Attribute attribute) {
      // Carries the attribute that was added or removed; the listener method called tells which of
      // the two happened.
      _attribute = attribute;
   }

   public Attribute getAttribute() {
      return _attribute;
   }
}
