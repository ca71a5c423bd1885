package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.acl.db.AccessControlDb;

/**
 * Context access to the ACL database of the site file system, filled in only when ACL generation
 * was used.
 */
public interface LegacyAccessControlDbProvider {

  /**
   * @return returns the access control db of the site filesystem in case the AclFileHandleFactory was used
   * for generating the site or <code>null</code>
   * @deprecated use {@link #getAccessControlDb(boolean)} instead
   */
  @Deprecated
  @HideJavaDoc
  AccessControlDb getAccessControlDb();

  /**
   * create asks for the database to be created when it is missing.
   */
  @HideJavaDoc
  AccessControlDb getAccessControlDb(boolean create);

}
