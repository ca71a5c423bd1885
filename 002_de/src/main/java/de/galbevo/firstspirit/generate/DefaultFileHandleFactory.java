/*
 * Maps generated file names to handles in a local file system rooted at a base path, creating
 * missing parent directories before handing each handle out.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.io.FileHandle;

import java.io.IOException;

/**
 * A simple implementation of a {@link FileHandleFactory} that simply places files
 * beneath a given basePath.
 */
public class DefaultFileHandleFactory implements FileHandleFactory
{
	private FileFileSystem _fileSystem;

	public DefaultFileHandleFactory(final String basePath)
	{
		try
		{
			_fileSystem = new FileFileSystem(basePath);
		}
		catch (IOException e)
		{
			// A base path the file system cannot open surfaces as an unchecked
			// IllegalArgumentException from the constructor.
			throw new IllegalArgumentException("invalid path: '" + basePath + '\'', e);
		}
	}

	@Override
	public FileHandle getFileHandle(final String filename, final IDProvider storeElement) throws IOException
	{
		final FileHandle fileHandle = _fileSystem.obtain(filename);
		fileHandle.getParent().mkDirs();
		return fileHandle;
	}
}
