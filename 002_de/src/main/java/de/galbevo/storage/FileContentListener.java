package de.galbevo.storage;

import java.io.IOException;

/**
 * A FileContentListener is invoked for each FileContent of an iteration.
 * If the method {@link FileContentListener#nextFileContent(FileContent)} returns "false", the
 * listener wants to abort the iteration, otherwise it wants to continue.
 */
public interface FileContentListener
{
	/**
	 * Invoked for each FileContent.
	 *
	 * @param content the actual FileContent to process
	 * @return false, if the iteration should be aborted
	 * @throws IOException Thrown in case of an IO error
	 */
	boolean nextFileContent(FileContent content) throws IOException;
}
