package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.agency.SpecialistType;

/**
 * File system access utility class.
 */
public interface FileSystemsAgent {

  /**
   * Specialist type for obtaining a {@link FileSystemsAgent} instance.
   */
  SpecialistType<FileSystemsAgent> TYPE = new SpecialistType<FileSystemsAgent>() {};

  /**
   * Gets a file system backed by an in-memory buffer.
   *
   * @return memory file system
   */
  FileSystem<? extends FileHandle> getMemoryFileSystem();

  /**
   * Gets the operating system file system with access to the given root path.
   *
   * @param rootPath any file path, must not be <code>null</code>
   * @return file system for the given root path
   */
  FileSystem<? extends FileHandle> getOSFileSystem(String rootPath);

  /**
   * Gets a file system delegating to another file system.
   *
   * @param handle file handle, must not be <code>null</code>
   * @return relative file system for the given parent handle
   * @throws IllegalArgumentException if the given handle is unable to provide a
   *                                  delegate file system
   */
  FileSystem<? extends FileHandle> getRelativeFileSystem(FileHandle handle)
      throws IllegalArgumentException;
}
