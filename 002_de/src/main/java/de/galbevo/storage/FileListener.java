package de.galbevo.storage;

import java.io.IOException;

/**
 * A FileListener is invoked for each file of an iteration.
 */
public interface FileListener
{
	/**
	 * Returning false stops the iteration, as with FileContentListener.
	 */
	boolean nextFile(File file) throws IOException;
}
