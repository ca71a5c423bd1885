package de.galbevo.storage;

import java.io.IOException;

/**
 * A file filter defines a method which either accepts or rejects a file.
 */
public interface FileFilter
{
	/**
	 * May throw IOException when it has to read file data to decide.
	 */
	boolean accept(File file) throws IOException;
}
