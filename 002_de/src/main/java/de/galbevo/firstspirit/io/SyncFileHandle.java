package de.galbevo.firstspirit.io;

import java.io.IOException;
import java.util.List;

/**
 * Oversimplified handle.
 */
public interface SyncFileHandle extends FileHandle{
  /**
   * Lazy-version of listFiles() in FileHandle
   * @param results Pre-instantiated list to add files to. Does not have to be empty before passing in.
   * @return The same instance of List as specified in the parameters
   */
  List<FileHandle> listFiles(final List<FileHandle> results) throws IOException;
}
