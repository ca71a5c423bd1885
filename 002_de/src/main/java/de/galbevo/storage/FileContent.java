package de.galbevo.storage;

import java.io.Closeable;
import java.io.InputStream;

/**
 * A FileContent gives access to a file's content.
 */
public interface FileContent extends Closeable
{
	/**
	 * The file this content belongs to.
	 */
	File getFile();

	/**
	 * Returns the length of this file content.
	 */
	long getLength();

	/**
	 * Obtains the input stream of this file content.
	 */
	InputStream getInputStream();
}
