/*
 * Creates the BerkeleyDB-backed stores from a file location: the access-control database and its
 * delegate, the archive database and the registry backend.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.acl.db.AccessControlDb;
import de.galbevo.firstspirit.acl.db.AclDbDelegate;
import de.galbevo.firstspirit.manager.SharedCacheManager;
import de.galbevo.firstspirit.registry.backend.RegistryBackend;

import java.io.File;

/**
 * A Factory to create all BerkeleyDB related dependencies.
 */
public interface BerkeleyFactory {
	AccessControlDb createAccessControlDb(File file, boolean readOnly, int berkeleyDbCache, int bdbRetries, final SharedCacheManager cacheManager);

	AclDbDelegate createAclDbDelegate(File file, boolean readOnly, int berkeleyDbCacheLoadDb, int lockTimeout, SharedCacheManager cacheManager);

	/**
	 * Only the file is given here; the returned ArchiveDb receives its properties later through
	 * open.
	 */
	ArchiveDb createArchiveDb(File file);

	RegistryBackend createRegistryBackend(File database, boolean readOnly, ClassLoader installerClassLoader);
}
