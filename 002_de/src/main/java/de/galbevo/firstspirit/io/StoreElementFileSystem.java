package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.io.IOException;

/**
 * A file system maintaining references to store elements.
 *
 */
public interface StoreElementFileSystem<T extends StoreElementFileHandle> extends FileSystem<T>
{
	/**
	 * Returns the handle for path bound to the given store element.
	 */
	public T obtain(String path, final IDProvider storeElement) throws IOException;
}
