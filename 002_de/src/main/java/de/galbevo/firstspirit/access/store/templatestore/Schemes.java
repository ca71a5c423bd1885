package de.galbevo.firstspirit.access.store.templatestore;

/**
 * Root folder of the schemes.
 */
public interface Schemes extends SchemaContainer, RootFolder
{
   /**
    * Returns the schema of this folder with the specified name.
    *
    * @return the schema with the specified name
    */
   Schema getSchemaByName( final String name );

   /**
    * Returns the table template with the given template id.
    *
    * @param id the table template ID
    * @return the table template with the id
    */
   TableTemplate getTableTemplateByTemplateID( long id );
}
