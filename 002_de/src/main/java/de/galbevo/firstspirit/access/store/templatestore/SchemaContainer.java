package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElementFolder;

import java.util.Map;

/**
 * Defines the interface for schema containers.
 */
public interface SchemaContainer extends IDProvider, StoreElementFolder
{
   /**
    * Creates a folder within this folder.
    *
    * @param name Reference name of the new folder
    * @return newly created folder added to this folder
    */
   SchemaFolder createSchemaFolder( final String name ) throws LockException, ElementDeletedException;

   /**
    * Creates a folder with the given display names within this folder.
    *
    * @param name         Reference name of the new folder
    * @param displayNames A map containing language specific display names for the new folder
    * @return newly created folder added to this folder
    */
   SchemaFolder createSchemaFolder( final String name, final Map<Language,String> displayNames ) throws LockException, ElementDeletedException;

   /**
    * Creates a new schema with the given name and layer in this schema container.
    *
    * @param name  Name of the new scheme
    * @param layer Name of the layer to base the new schema on
    * @return newly created schema added to this schema container
    */
   Schema createSchema( final String name, final String layer ) throws LockException, ElementDeletedException;

   /**
    * Creates a new schema with the given name, layer and hidden parameter in this schema container.
    *
    * @param name   Name of the new schema
    * @param layer  Name of the layer to base the new schema on
    * @param hidden Indicates if the new schema is hidden or not
    * @return Newly created schema added to this schema container
    */
   Schema createSchema( final String name, final String layer, final boolean hidden ) throws LockException, ElementDeletedException;

   /**
    * Returns the names of all layers of this schema container.
    *
    * @return the layer names
    */
   String[] getLayerNames();

   /**
    * Returns the table template of this container with the
    * specified template id.
    *
    * @return the table template with the id
    */
   @SuppressWarnings( "JavaDoc" )
   TableTemplate getTableTemplate( final long templateId );
}
