package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.acl.db.AccessControlDb;

/**
 * A store element file system backed by an access control database.
 */
public interface AclFileSystem<T extends AclFileHandle> extends StoreElementFileSystem<T> {

  /**
   * Get the access control database associated with this file system.
   * @return the associated access control database.
   */
  AccessControlDb getAccessControlDb();
}
