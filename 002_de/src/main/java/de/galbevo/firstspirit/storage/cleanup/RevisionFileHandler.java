/*
 * Pairs a check of which files a handler covers with listing the files to delete for one.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.firstspirit.storage.FileHandle;

import java.io.IOException;
import java.util.Collection;

interface RevisionFileHandler {
  boolean accept(FileHandle file);

  Collection<FileHandle> getDeleteFiles(CleanUpContext context, FileHandle file) throws IOException;
}
