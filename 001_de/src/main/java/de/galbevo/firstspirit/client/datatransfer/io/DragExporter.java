/*
 * Supplies the exported files of a drag both as a URI list and as a file list, and releases them
 * through close.
 */
package de.galbevo.firstspirit.client.datatransfer.io;

import java.io.Closeable;
import java.io.File;
import java.util.List;

public interface DragExporter extends Closeable {


	UriList getUriList();

	List<File> getFileList();

	/**
	 * clean ressources after drag
	 */
	@Override
	void close();

}
