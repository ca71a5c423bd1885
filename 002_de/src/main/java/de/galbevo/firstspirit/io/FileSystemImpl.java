package de.galbevo.firstspirit.io;

import java.io.IOException;

/**
 * Open connection to a variable type of file system. The {@link #obtain}
 * method returns a {@linkplain FileHandle file handle}.
 * 
 */
public class FileSystemImpl<T extends FileHandleImpl<T>> implements FileSystem<T> {

  /**
   * Callers compare against this instance by identity to mean "unrestricted".
   */
  public static final RestrictedFileSystemAccess ALLOW_ALL = new RestrictedFileSystemAccess() {
    @Override
    public boolean isAllowed(Operation operation, FileHandle handle) {
      return true;
    }
  };

  public static <T extends FileHandleImpl<T>> FileSystemImpl<T> create(final FileSystemOperations<T> operations) {
    return new FileSystemImpl<T>(operations);
  }

  // data
  private final FileSystemOperations<T> _ops;

  public FileSystemImpl(final FileSystemOperations<T> operations) {
    _ops = operations;
    // A new file system always starts unrestricted and replaces any restrictions the operations
    // already held.
    _ops.setRestrictedAccess(ALLOW_ALL);
  }

  @Override
  public T obtain(final String path) throws IOException {
    // The path is normalized first. For example, "a/../b" obtains "/b".
    return _ops.getFileHandle(FileHandleImpl.cleanPath(path).toString());
  }

  @Override
  public void close() throws IOException {
    _ops.close();
  }

  protected FileSystemOperations<T> getOperations() {
    return _ops;
  }

  /**
   * Adds access restrictions to this file system. This operation is only
   * possible for unrestricted file systems that have not been given access
   * restrictions previously.
   *
   * @param restrictedAccess a restricted file system access, must not be
   *                         <code>null</code>
   * @throws SecurityException if the file system has access restrictions
   *                           already
   */
  public void setRestrictedAccess(final RestrictedFileSystemAccess restrictedAccess) {
    // Restrictions can be set only once, because a second call finds a restriction other than
    // ALLOW_ALL and throws.
    if (_ops.getRestrictedAccess() != ALLOW_ALL) {
      throw new SecurityException();
    }
    _ops.setRestrictedAccess(restrictedAccess);
  }

  @Override
  public int hashCode() {
    return getOperations().hashCode() ^ 0x48A31;
  }

  @Override
  public boolean equals(final Object o) {
    return o == this || (o != null && o.getClass() == getClass()
        && getOperations().equals(((FileSystemImpl<?>) o)._ops));
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[ops=" + getOperations().toString() + ']';
  }
}
