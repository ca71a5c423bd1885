/*
 * Hands out file handles from a file system that also keeps an access-control database, and
 * exposes that database to a shared cache manager. The constructor wraps any IOException in an
 * IOError that names the base path and config directory. getFileHandle passes the store element to
 * the file system and creates the parent folders, and close shuts the file system down. Every
 * Cache method reads or writes the access-control database, so its name serves as both cache name
 * and shared key.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.io.AclFileSystemImpl;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.manager.SharedCacheManager;
import de.galbevo.storage.Cache;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * An implementation for {@link FileHandleFactory} that uses {@link AclFileSystemImpl}.
 *
 */
public class AclFileHandleFactory implements FileHandleFactory, Closeable, Cache {
	private final AclFileSystemImpl _fileSystem;

	public AclFileHandleFactory(String basePath, File configDir, int readLockTimeoutSeconds, int writeLockTimeoutSeconds, SharedCacheManager sharedCacheManager) throws IOError {
		try {
			_fileSystem = new AclFileSystemImpl(new File(basePath), configDir, readLockTimeoutSeconds, writeLockTimeoutSeconds, sharedCacheManager);
		} catch (IOException e) {
			throw new IOError("Cannot open AclFileSystem at " + basePath + " (configDir=" + configDir + ')', e);
		}
	}

	/**
	 * @return the underlying {@link AclFileSystemImpl}
	 */
	public AclFileSystemImpl getAclFileSystem() {
		return _fileSystem;
	}

	/**
	 * @see FileHandleFactory#getFileHandle(String, de.galbevo.firstspirit.access.store.IDProvider)
	 */
	public FileHandle getFileHandle(String filename, IDProvider storeElement) throws IOException {
		// Unlike the default factory, this passes the store element to the file system together
		// with the file name.
		FileHandle fileHandle = _fileSystem.obtain(filename, storeElement);
		fileHandle.getParent().mkDirs();
		return fileHandle;
	}

	@Override
	public void close() throws IOException {
		_fileSystem.close();
	}

	@Override
	public String getName() {
		return _fileSystem.getAccessControlDb().getName();
	}

	@Override
	public String getSharedCacheKey() {
		// Returns the same value as getName, so the shared cache is keyed by the database name.
		return _fileSystem.getAccessControlDb().getName();
	}

	@Override
	public void setSize(long size) {
		_fileSystem.getAccessControlDb().setSize(size);
	}

	@Override
	public long getSize() {
		return _fileSystem.getAccessControlDb().getSize();
	}

	@Override
	public double getWeight() {
		return _fileSystem.getAccessControlDb().getWeight();
	}

	@Override
	public void setWeight(double weight) {
		_fileSystem.getAccessControlDb().setWeight(weight);
	}

	@Override
	public long getPreferredSize() {
		return _fileSystem.getAccessControlDb().getPreferredSize();
	}

	@Override
	public long getMissCount() {
		return _fileSystem.getAccessControlDb().getMissCount();
	}
}
