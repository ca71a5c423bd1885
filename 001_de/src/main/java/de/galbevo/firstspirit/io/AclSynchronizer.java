/*
 * Declares one operation that syncs an access control database with a file system given by name,
 * under a create-only flag.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.acl.db.AccessControlDb;

import java.io.IOException;

public interface AclSynchronizer {
  void sync(AccessControlDb acl, String fs, boolean createOnly) throws IOException;
}
