package de.galbevo.firstspirit.io;

import java.io.IOException;
import java.util.List;

/**
 * Operations for SyncFileSystems
 *
 * @see AbstractFileSystemOperations
 */
public interface SyncFileSystemOperations<T extends FileHandleImpl<T>> extends FileSystemOperations<T>{
  /**
   * Lazy-version of listFiles() in FileHandleImpl. Lists only the children.
   *
   * @param results empty list of additional results to add to
   */
  List<FileHandle> listChildren(final T fileHandle, final List<FileHandle> results) throws IOException;
}
