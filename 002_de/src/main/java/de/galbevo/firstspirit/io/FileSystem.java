package de.galbevo.firstspirit.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * A root in a file system of a single type of file system.
 */
public interface FileSystem<T extends FileHandle> extends Closeable {

  /**
   * Path separator character as single character in a String.
   */
  String SEPARATOR =
      "/";

  /**
   * Path separator character.
   */
  char SEPARATOR_CHAR =
      SEPARATOR.charAt(0);

  /**
   * Gets a file handle. Note that the file must not necessarily exist yet.
   *
   * @param path file path, must not be <code>null</code>
   * @return handle for the file
   * @throws IOException if an I/O error occurs
   */
  T obtain(String path) throws IOException;

  /**
   * Closes an open file system.
   *
   * @throws IOException if an I/O error occurs
   */
  @Override
  void close() throws IOException;

}
