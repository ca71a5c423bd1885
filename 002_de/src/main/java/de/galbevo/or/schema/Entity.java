package de.galbevo.or.schema;

import de.galbevo.common.ApiDoc;
import de.galbevo.or.ORException;
import de.galbevo.or.Session;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This class represents a mapped database entity.
 */
public interface Entity extends Map<String, Object> {
   /**
    * Returns the value of the attribute specified by the given name.
    *
    * @param attributeName The name of the attribute.
    * @return Requested value.
    * @since 4.0.17
    */
   @ApiDoc(
         comment = "Return the value of the attribute specified by the given name.",
         since = "4.0.17"
   )
   Object getValue(final String attributeName) throws ORException;

   /**
    * Returns the entities of a to-many relation attribute as a list.
    */
   @ApiDoc(
         comment = " Return the value of the specified list attribute (\"to N relation\").",
         since = "4.0.55"
   )
   List<Entity> getList(final String attributeName) throws ORException;

   /**
    * Returns the value of the given attribute or <code>null</code>.
    *
    * @param attribute The <code>Attribute</code> whose value should be retrieved.
    * @return Requested value.
    * @since 4.0.17
    */
   @ApiDoc(
         comment = "Return the value of the given attribute or null.",
         since = "4.0.17"
   )
   <T> T getValue(final Attribute<T> attribute) throws ORException;

   /**
    * Sets the value of the attribute with name to the given value.
    *
    * @param attributeName The name of the attribute.
    * @param value         The value of the attribute.
    * @since 4.0.17
    */
   @ApiDoc(
         comment = "Set the value of the attribute with name to the given value.",
         since = "4.0.17"
   )
   <T> void setValue(final String attributeName, final T value) throws ORException;

   /**
    * Sets the value of the attribute <code>attribute</code> to <code>value</code>.
    *
    * @param attribute The <code>Attribute</code> whose value is set.
    * @param value     The value to be set.
    * @since 4.0.17
    */
   @ApiDoc(
         comment = "Set the value of the attribute attribute to value.",
         since = "4.0.17"
   )
   <T> void setValue(final Attribute<T> attribute, final T value) throws ORException;

   /**
    * Returns the <code>EntityType</code> of this entity.
    *
    * @return The <code>EntityType</code> of this entity.
    * @since 4.0.17
    */
   @ApiDoc(
         comment = "Return the type of this entity.",
         since = "4.0.17"
   )
   EntityType getEntityType();

   /**
    * Returns an <code>Collection</code> of attribute <code>String</code> names for each attribute which this entity has been
    * declared.
    *
    * @return Collection of all attribute names the entity has been declared.
    * @since 4.0.17
    */
   @ApiDoc(
         comment = "Return a collection of the attributes declared for this entity.",
         since = "4.0.17"
   )
   Collection<String> getAttributeNames();

   /**
    * Returns <code>true</code> if this entity is valid else <code>false</code>.
    *
    * @return {@code true} if this entity is valid, {@code false} else.
    * @throws ORException Thrown if some problems occurs during value retrieving.
    * @since 4.0.17
    */
   @ApiDoc(
         comment = "Return true if this entity is valid else false.",
         since = "4.0.17"
   )
   boolean isValid() throws ORException;

   /**
    * Refreshs the content of this entity with the one stored in the database.
    *
    * @throws ORException Thrown if this entity is not persistent.
    */
   @ApiDoc(
         comment = "Refresh the content of this entity with the one stored in the database.",
         since = "4.0.24"
   )
   void refresh() throws ORException;

   /**
    * Returns the identifier of this entity. The <code>Identifier</code> object returned by this method is a valid
    * representation of this entity as long as the current session runs. If this session is closed then this identifier
    * has to be considered as an unstable and therefore invalid representation of the <code>Entity</code>.
    *
    * @return The <code>Identifier</code> object, which represent the technical identifier of this entity (may be
    * <code>null</code>).
    * @since 4.0.17
    */
   @ApiDoc(
         comment = "Return the identifier of this entity.",
         since = "4.0.17"
   )
   Identifier getIdentifier();

   /**
    * Returns the gid (global-identifier) of this entity (null if not available).
    * This gid is stable and also valid between sessions.
    */
   @ApiDoc(
         comment = "Returns the gid of this entity, if the session supports gids and the gid is already created, else null.",
         since = "5.0.100"
   )
   UUID getGid();

   /**
    * Returns the business key <code>KeyValue</code> of this <code>Entity</code> or <code>null</code> if this entity is in
    * state <code>NEW</code>.
    *
    * @return Returns the business key <code>KeyValue</code> of this <code>Entity</code> or <code>null</code>.
    * @since 4.0.17
    */
   @ApiDoc(
         comment = "Return the business key of this entity or null if this entity is in state NEW.",
         since = "4.0.17"
   )
   KeyValue getKeyValue();

   /**
    * Returns the status of the current entity.
    *
    * @return The <code>PersistentState</code> for this <code>Entity</code>.
    * @see PersistentState
    * @since 4.0.17
    */
   @ApiDoc(
         comment = "Return the state of this entity.",
         since = "4.0.17"
   )
   PersistentState getState();

   /**
    * Returns <code>true</code> if this entity is released else <code>false</code>.
    *
    * @return {@code true} if this entity is released, {@code false} else.
    * @since 4.0.17
    */
   @ApiDoc(
         comment = "Return true if this entity is released else false.",
         since = "4.0.17"
   )
   boolean isReleased();

   /**
    * Copies all original values to this entity to revert all attribute changes.
    *
    * @since 4.0.17
    */
   @ApiDoc(
         comment = "Revert all attribute changes.",
         since = "4.0.17"
   )
   void rollback();

   /**
    * Resets all changes, including relations (ie. this may rollback delete operations of entities which has been set in relation to this entity).
    *
    * @since 4.0.416
    */
   @ApiDoc(
         comment = "Reset all changes, including relations (i.e. this may rollback delete operations of entities which has been set in relation to this entity).",
         since = "4.0.416"
   )
   void rollbackWithRelations();

   /**
    * Returns the <code>Session</code> which have been used to create the current <code>Entity</code> or retrieve it.
    *
    * @return Returns the <code>Session</code> which have been used to create the current <code>Entity</code> or retrieve it.
    * @since 4.0.17
    */
   @ApiDoc(
         comment = "Returns the session which was used to create or retrieve this entity.",
         since = "4.0.17"
   )
   Session getSession();

   /**
    * Creates a copy of the entity.
    *
    * @return The copied entity.
    * @since 4.0.55
    */
   @ApiDoc(
         comment = "Copies this entity.",
         since = "4.0.55"
   )
   Entity copy() throws ORException;

   /**
    * Copies the content of the given entity to this entity.
    *
    * @param other The source entity.
    * @since 4.0.17
    */
   @ApiDoc(
         comment = "Copy the values of the given entity to this entity.",
         since = "4.0.17"
   )
   void copyFrom(final Entity other) throws ORException;

   /**
    * State of an entity.
    *
    * @see PersistentState#NEW
    * @see PersistentState#PERSISTENT
    * @see PersistentState#CHANGING
    * @see PersistentState#DELETING
    * @see PersistentState#RELEASING
    * @see PersistentState#NOT_EXISTS
    * @see PersistentState#TEMPORAL_INVALID
    */
   enum PersistentState {
      /**
       * Entity only exists in memory which means that this entity has to be stored in the database to make it persistent.
       * However, if this state is returned by the <code>getState</code>-method, then this entity MIGHT exist in database.
       */
      NEW,
      /**
       * This entity is made persistent by an ORManager. If this entity is modified and saved to the database, the state is changed to <code>CHANGING</code>.
       */
      PERSISTENT,
      /**
       * This entity is managed by the ORManager and contains unsaved changes.
       */
      CHANGING,
      /**
       * This entity is about to be deleted and only exists in memory. There is no guarantee that this entity even exists in the database.
       */
      DELETING,
      /**
       * This entity is about to be marked as released, which means that this entity will not be available anymore in the current session.
       */
      RELEASING,
      /**
       * This entity does not exist in the database.
       */
      NOT_EXISTS,
      /**
       * This entity is temporal and actually invalid.
       */
      TEMPORAL_INVALID;

      /**
       * Checks if the entity is in a new or changing state.
       *
       * @return {@code true} if the entity is in a new or changing state, {@code false} otherwise.
       */
      public boolean isChangeState() {
         // Only NEW and CHANGING count as change states; PERSISTENT, DELETING and RELEASING do
         // not.
         return this == NEW || this == CHANGING;
      }
   }
}
