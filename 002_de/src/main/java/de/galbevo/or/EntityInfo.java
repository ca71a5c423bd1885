package de.galbevo.or;

import java.io.Serializable;

/**
 * Represents a reference to a specific versioned entity in a database.
 * <p>Note that instances of this interface need not to be equal to other instances of this interface even if they reference the same entity. So use the {@link #getSchemaUid()}, {@link #getEntityId()}, {@link #getEntityTypeName()}, {@link #getValidFrom}, {@link #getValidTo} and {@link #getReleaseTo} to intercompare instances of this interface.</p>
 */
public interface EntityInfo extends Serializable {
   /**
    * Gets the id of the schema of the entity
    *
    * @return the schema id
    */
   long getSchemaId();

   /**
    * Gets the uid of the schema of the entity
    *
    * @return the schema uid
    */
   String getSchemaUid();

   /**
    * Gets the type name of the entity
    *
    * @return the type name
    */
   String getEntityTypeName();

   /**
    * Gets the id of the entity
    *
    * @return the entity id
    */
   long getEntityId();

   /**
    * Gets the timestamp from which the entity becomes valid
    *
    * @return the valid-from timestamp
    */
   long getValidFrom();

   /**
    * Gets the timestamp to which the entity becomes invalid
    *
    * @return the valid-to timestamp
    */
   long getValidTo();

   /**
    * Gets the timestamp to which the entity becomes unreleased
    *
    * @return the release-to timestamp
    */
   long getReleaseTo();
}
