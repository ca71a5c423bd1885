package de.galbevo.firstspirit.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Basic operations for accessing files in a specific type of file system.
 * <p>
 * Access restrictions are enforced by
 * {@link FileSystemOperations#getRestrictedAccess()} and
 * {@link FileSystemOperations#setRestrictedAccess(RestrictedFileSystemAccess)} and
 * {@link FileHandleImpl} by invoking the
 * {@link RestrictedFileSystemAccess#isAllowed(Operation, FileHandle)}
 * method with the attempted operation and the participating file handle.
 *
 * @param <T> the type of file handle supported by this file system
 */
public interface FileSystemOperations<T extends FileHandleImpl<T>> extends Closeable {

  // ================================================================
  // access to file handles and the filesystem

  /**
   * Creates a file handle for an arbitrary virtual or physical file path. A
   * file might not exist at the given path.
   *
   * @param path location of the file, must not be <code>null</code>
   * @return a file handle
   * @throws IOException for I/O exceptions
   */
  T getFileHandle(String path) throws IOException;

  /**
   * Creates all directories in the given file handle path.
   *
   * @param handle file handle, must not be <code>null</code>
   * @throws IOException if an I/O error occurs
   */
  void mkdirs(T handle) throws IOException;

  /**
   * Resolves the type of a file handle by looking at the file system.
   *
   * @param handle file handle, must not be <code>null</code>
   * @return detected file type, not <code>null</code>
   */
  FileType resolveType(T handle);

  /**
   * Lists the children of a file handle.
   *
   * @param handle file handle, must not be <code>null</code>
   * @return list, possibly empty but not <code>null</code>
   * @throws IOException if an I/O error occurs
   */
  List<FileHandle> listChildren(T handle) throws IOException;

  // ================================================================
  // file content access

  /**
   * Gets an input stream for a file handle.
   *
   * @param handle file handle, must not be <code>null</code>
   * @return stream, not <code>null</code>
   * @throws IOException if an I/O error occurs
   */
  InputStream load(T handle) throws IOException;

  /**
   * Saves data to a handled file.
   *
   * @param handle file handle, must not be <code>null</code>
   * @param input active input stream, must not be <code>null</code>
   * @param append <code>true</code> to append the input to the existing
   *               content, <code>false</code> to overwrite it
   * @throws IOException if an I/O error occurs
   */
  void save(T handle, InputStream input, boolean append) throws IOException;

  /**
   * Gets an output stream for a file handle. The file is created if it does not
   * exist yet. The returned stream must be closed by the caller.
   *
   * @param handle file handle, must not be <code>null</code>
   * @param append <code>true</code> to append to the existing content,
   *               <code>false</code> to overwrite it
   * @return output stream, not <code>null</code>
   * @throws IOException if an I/O error occurs
   */
  OutputStream getOutputStream(T handle, boolean append) throws IOException;

  /**
   * Tests if a file handle provides a checksum technique.
   * 
   * @return <code>true</code> if the checksum semantics returned by
   *         {@link FileHandle#getCrc()} are fully supported, <code>false</code>
   *         otherwise
   */
  boolean supportsCrc();

  // ================================================================
  // basic file operations

  /**
   * Deletes a file with an already known handle.
   *
   * @param handle file handle, must not be <code>null</code>
   * @throws IOException if an I/O error occurs
   */
  void delete(T handle) throws IOException;

  /**
   * Determines the file length in bytes.
   *
   * @param handle file handle, must not be <code>null</code>
   * @return file size in bytes
   */
  long getSize(T handle);

  /**
   * Gets the last modification time in milliseconds.
   *
   * @param handle file handle, must not be <code>null</code>
   * @return modification time in milliseconds
   */
  long getLastModified(T handle);

  /**
   * Sets the last modification time in milliseconds.
   *
   * @param handle file handle, must not be <code>null</code>
   * @param time modification time in milliseconds
   * @throws IOException if an I/O error occurs
   */
  void setLastModified(T handle, final long time) throws IOException;

  /**
   * Renames a file handle.
   *
   * @param handle file handle, must not be <code>null</code>
   * @param newName the new name as a single path element, must not be
   *                <code>null</code>
   * @throws IOException if the rename operation could not be carried out
   */
  void rename(T handle, String newName) throws IOException;

  /**
   * Toggles file handle names.
   *
   * @param handle file handle, must not be <code>null</code>
   * @param parentPath parent path of <code>handle</code>, must not be
   *                   <code>null</code>
   * @param oldName the original name of <code>handle</code>, must not be
   *                <code>null</code>
   * @param newName the other name of <code>handle</code>, must not be
   *                <code>null</code>
   * @throws IOException if the operation could not be carried out
   */
  void toggleNames(T handle, String parentPath, String oldName, String newName) throws IOException;

  /**
   * Causes the file handle to be refreshed.
   *
   * @param handle file handle, must not be <code>null</code>
   * @throws IOException if the operation could not be carried out
   */
  void refresh(T handle) throws IOException;

  // ================================================================
  // access restrictions

  /**
   * Defines access restrictions.
   *
   * @param restrictedAccess a restricted file system access
   */
  void setRestrictedAccess(RestrictedFileSystemAccess restrictedAccess);

  /**
   * Gets current access restrictions.
   *
   * @return a restricted file system access, never <code>null</code>
   */
  RestrictedFileSystemAccess getRestrictedAccess();
}
