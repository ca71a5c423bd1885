package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.io.FileSystem;

import java.io.IOException;

/**
 * Provides a {@link FileSystem} object that can read/write files depending on the storage opened.
 */
@PublicManager
public interface FileSystemManager {
	String NAME = "FileSystemManager";

	/**
	 * The handle selects which storage the returned FileSystem reads and writes.
	 */
	FileSystem get( int mainStorageHandle ) throws IOException;
}
