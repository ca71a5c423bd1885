/*
 * Creates a SchemaConfiguration from a parsed identifier, a release flag and a remote name.
 */
package de.galbevo.or;

public interface SchemaConfigurationFactory
{
    SchemaConfiguration createSchemaConfiguration(SchemaConfiguration.SchemaIdentifier identifier, boolean release, String remote);
}
