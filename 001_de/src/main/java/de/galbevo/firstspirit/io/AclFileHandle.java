package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.acl.File;

import java.io.IOException;

/**
 * A file handle whose writes are mirrored into the access control database.
 */
public interface AclFileHandle extends StoreElementFileHandle {
  /**
   * Get the access control file for this acl file handle.
   *
   * Note the returned file contains the acl id, but it doesn't contain the associated Acl object.
   * @return the associated access control file
   */
  File getAclFile() throws IOException;

  /**
   * Writes or refreshes the database entry for this handle's path.
   */
  void updateAclFile() throws IOException;

  /**
   * Removes the database entry, or the whole directory subtree for directories.
   */
  void deleteAclFile() throws IOException;
}
