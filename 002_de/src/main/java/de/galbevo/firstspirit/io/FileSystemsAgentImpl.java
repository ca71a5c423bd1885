/*
 * Supplies the three kinds of file system, creating a new instance on every call.
 */
package de.galbevo.firstspirit.io;

import java.io.IOException;

public class FileSystemsAgentImpl implements FileSystemsAgent {
  @Override
  public FileSystem<? extends FileHandle> getMemoryFileSystem() {
    return new MemoryFileSystem();
  }

  @Override
  public FileSystem<? extends FileHandle> getOSFileSystem(final String rootPath) throws IllegalArgumentException {
    try {
      return new FileFileSystem(rootPath);
    } catch (final IOException e) {
      // Only the message of the IOException is carried over, so its stack trace and cause are
      // lost.
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  @Override
  public FileSystem<? extends FileHandle> getRelativeFileSystem(final FileHandle root) throws IllegalArgumentException {
    return new FileHandleDelegatingFileSystem(root);
  }
}
