/*
 * Makes sure the four gid tables of the FS_GID namespace exist, each created with its composite
 * primary key plus the UUID key that GidRegistry uses for gid lookups.
 */
package de.galbevo.firstspirit.common;

import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.registry.AbstractRegistryDbInitializer;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.server.ManagerHost;

/**
 * Initializes the Gid registry.
 *
 */
public class GidRegistryInitializer extends AbstractRegistryDbInitializer
{
  @Override
  public String getNamespace()
  {
    return GidRegistry.GID_REGISTRY_NAME;
  }

  @Override
  public void initializeDb(final ManagerHost host, final long projectId, final long sessionId, final RegistryManager registryManager) throws RegistryException
  {
    // Each call passes namespace, table name, primary key and gid key, and the keys match those
    // GidRegistry reads and writes per table.
    checkCreateDb(registryManager, projectId, sessionId, GidRegistry.GID_REGISTRY_NAME, GidRegistry.IDPROVIDER_DB_NAME, GidRegistry.IDPROVIDER_KEY, GidRegistry.UUID_KEY);
    checkCreateDb(registryManager, projectId, sessionId, GidRegistry.GID_REGISTRY_NAME, GidRegistry.ENTITY_DB_NAME, GidRegistry.ENTITY_KEY, GidRegistry.UUID_KEY);
    checkCreateDb(registryManager, projectId, sessionId, GidRegistry.GID_REGISTRY_NAME, GidRegistry.SCHEMA_TABLE_DB_NAME, GidRegistry.SCHEMA_TABLE_KEY, GidRegistry.UUID_KEY);
    checkCreateDb(registryManager, projectId, sessionId, GidRegistry.GID_REGISTRY_NAME, GidRegistry.SCHEMA_COLUMN_DB_NAME, GidRegistry.SCHEMA_COLUMN_KEY, GidRegistry.UUID_KEY);
  }
}
