/*
 * Registers four named entries under the FS_GID namespace while a project's registry database is
 * set up, each given a key from GidRegistry plus UUID_KEY in a one-element Key array.
 */
package de.galbevo.firstspirit.common;

import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.registry.AbstractRegistryDbInitializer;
import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.server.ManagerHost;

public class GidRegistryInitializer extends AbstractRegistryDbInitializer
{

  /**
   * Must match the literal "FS_GID" passed to every fs_access_061 call below, or the two would
   * diverge.
   */
  public String getNamespace() {
    return "FS_GID";
  }

  public void initializeDb(  final ManagerHost _managerHost, final long _projectID, final long _schemaID, final RegistryManager _cache)  throws RegistryException
  {
    // Only this entry takes its key from a method call; the other three use the ENTITY,
    // SCHEMA_TABLE and SCHEMA_COLUMN constants.
    this.fs_access_061(_cache, _projectID, _schemaID, "FS_GID", "idprovider_gid", GidRegistry.fs_access_060(), new Key[] { GidRegistry.UUID_KEY });
    this.fs_access_061(_cache, _projectID, _schemaID, "FS_GID", "entity_gid", GidRegistry.ENTITY_KEY, new Key[] { GidRegistry.UUID_KEY });
    this.fs_access_061(_cache, _projectID, _schemaID, "FS_GID", "schema_table_gid", GidRegistry.SCHEMA_TABLE_KEY, new Key[] { GidRegistry.UUID_KEY });
    this.fs_access_061(_cache, _projectID, _schemaID, "FS_GID", "schema_column_gid", GidRegistry.SCHEMA_COLUMN_KEY, new Key[] { GidRegistry.UUID_KEY });
  }
  
}
