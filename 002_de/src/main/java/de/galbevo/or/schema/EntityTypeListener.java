package de.galbevo.or.schema;

/**
 * The listener for schema update events.
 */
public interface EntityTypeListener {
   /**
    * Called after an attribute is added to the entity type the listener is registered with.
    */
   void attributeAdded(EntityTypeEvent event);

   void attributeRemoved(EntityTypeEvent event);
}
