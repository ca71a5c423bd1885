/*
 * Builds the Berkeley-backed implementations of the access control, archive and registry stores
 * and passes every argument straight on to their constructors.
 */
package de.galbevo.firstspirit.storage.bdb;

import de.galbevo.firstspirit.acl.bdb.BerkeleyAccessControlDb;
import de.galbevo.firstspirit.acl.db.AccessControlDb;
import de.galbevo.firstspirit.acl.db.AclDbDelegate;
import de.galbevo.firstspirit.manager.SharedCacheManager;
import de.galbevo.firstspirit.registry.backend.RegistryBackend;
import de.galbevo.firstspirit.registry.backend.bdb.BerkeleyRegistry;
import de.galbevo.firstspirit.storage.ArchiveDb;
import de.galbevo.firstspirit.storage.BerkeleyFactory;
import de.galbevo.firstspirit.storage.archive.BerkeleyArchiveDb;

import java.io.File;

public class BerkeleyFactoryImpl implements BerkeleyFactory {

	@Override
	public AccessControlDb createAccessControlDb(final File homeDir, final boolean readOnly,
												 final int readLockTimeoutSeconds,
												 final int writeLockTimeoutSeconds,
												 final SharedCacheManager sharedCacheManager) {
		// Wraps the Berkeley access control store in an AccessControlDb. The delegate method below
		// takes the same parameters but returns the bare Berkeley object.
		return new AccessControlDb(new BerkeleyAccessControlDb(homeDir, readOnly, readLockTimeoutSeconds, writeLockTimeoutSeconds, sharedCacheManager));
	}

	@Override
	public AclDbDelegate createAclDbDelegate(final File homeDir, final boolean readOnly,
											 final int readLockTimeoutSeconds,
											 final int writeLockTimeoutSeconds,
											 final SharedCacheManager sharedCacheManager) {
		return new BerkeleyAccessControlDb(homeDir, readOnly, readLockTimeoutSeconds, writeLockTimeoutSeconds, sharedCacheManager);
	}

	@Override
	public ArchiveDb createArchiveDb(final File homeDir) {
		// Only the home directory is passed to the archive store; the registry also gets a
		// read-only flag and the class loader it is given.
		return new BerkeleyArchiveDb(homeDir);
	}

	@Override
	public RegistryBackend createRegistryBackend(final File homeDir, final boolean readOnly, final ClassLoader classLoader) {
		return new BerkeleyRegistry(homeDir, readOnly, classLoader);
	}
}
