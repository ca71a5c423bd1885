/*
 * Builds file handles under one base directory. The constructor opens a file system on the base
 * path and turns an unusable path into an IllegalArgumentException. Each getFileHandle call
 * resolves the name against that file system and creates the parent folders before returning the
 * handle; the store element argument is ignored.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.io.FileHandle;

import java.io.IOException;

/**
 * The default implementation for {@link FileHandleFactory}.
 *
 */
public class DefaultFileHandleFactory implements FileHandleFactory {
	private FileFileSystem _fileSystem;

	public DefaultFileHandleFactory(String basePath) {
		try {
			_fileSystem = new FileFileSystem(basePath);
		} catch (IOException e) {
			throw new IllegalArgumentException("invalid path: '" + basePath + '\'', e);
		}
	}

	/**
	 * @see FileHandleFactory#getFileHandle(String, de.galbevo.firstspirit.access.store.IDProvider)
	 */
	public FileHandle getFileHandle(String filename, IDProvider storeElement) throws IOException {
		FileHandle fileHandle = _fileSystem.obtain(filename);
		fileHandle.getParent().mkDirs();
		return fileHandle;
	}
}
