package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.io.IOException;

/**
 * Represents a schema.
 */
public interface Schema extends TemplateStoreElement, PackagePoolItem
{
       /**
        * Schemas share the generic TEMPLATESTORE UID type, while queries inside them use
        * TEMPLATESTORE_SCHEMA. getSession(boolean) is the variant QueryReferenceUtil calls,
        * passing false for queries and the caller's release flag for Content2Params. The entities
        * it reads through that session decide which references are found. getIncomingReferences
        * and getOutgoingReferences likewise take an optional release flag, and the overloads
        * without it are separate methods that implementations must keep consistent.
        */
       final static IDProvider.UidType  UID_TYPE = IDProvider.UidType.TEMPLATESTORE;

   /**
    * Returns a session to the ORM layer.
    *
    * @return Session
    */
   Session getSession();

   /**
    * Returns a session to the ORM layer.
    *
    * @return Session
    */
   Session getSession( boolean commit );

   /**
    * Returns the OR schema of this schema.
    */
   de.galbevo.or.schema.Schema getOrSchema();

   /**
    * Sets the OR schema of this schema.
    */
   void setOrSchema( final de.galbevo.or.schema.Schema orSchema );

   /**
    * Returns the layer this schema is based on.
    */
   String getLayer();

   /**
    * Sets the layer this schema is based on.
    */
   void setLayer(final String layer);

   /**
    * Returns the layout of this schema.
    */
   String getLayout() throws IOException;

   /**
    * Sets the layout of this schema.
    */
   void setLayout(final String layout) throws IOException;

   /**
    * Adds a table template for the specified type and name.
    *
    * @return the added table template
    */
   TableTemplate addTableTemplate( final EntityType s, final String name ) throws LockException, ElementDeletedException;

   /**
    * Creates a table template for the specified type and name.
    *
    * @return the created table template
    */
   TableTemplate createTableTemplate( final EntityType s, final String name, final boolean hidden ) throws LockException, ElementDeletedException;

   /**
    * Adds a new query with the specified name.
    *
    * @param name the name of the new Query
    * @return the added query
    */
   Query addQuery( final String name ) throws IOException, LockException, ElementDeletedException;

   /**
    * Creates a new query with the specified name.
    *
    * @return the created query
    */
   Query createQuery( final String name, final boolean isHidden ) throws LockException, ElementDeletedException;

   /**
    * Returns true if this schema is read only.
    */
   boolean isReadOnly();

   /**
    * @return whether or not this schema is syncable.
    */
   boolean isSyncable();

   /**
    * Returns the incoming references of the specified entity.
    *
    * @return the incoming references
    */
   ReferenceEntry[] getIncomingReferences( final Entity entity );

   /**
    * Returns the incoming references of the specified entity.
    *
    * @return the incoming references
    * @param release whether the references are determined for a release
    */
   ReferenceEntry[] getIncomingReferences( final Entity entity, final boolean release );

   /**
    * Returns the outgoing references (i.e. the entities to which the specified entity refers to)
    * of the specified entity.
    *
    * @return the outgoing references
    */
   ReferenceEntry[] getOutgoingReferences( final Entity oldEntity );

   /**
    * Returns the outgoing references (i.e. the entities to which the specified entity refers to)
    * of the specified entity.
    *
    * @return the outgoing references
    * @param release whether the references are determined for a release
    */
   ReferenceEntry[] getOutgoingReferences( final Entity oldEntity, final boolean release );

   /**
    * Resets the read timestamp of this schema.
    */
   void resetReadTimestamp();
}
