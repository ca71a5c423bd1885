/*
 * Base for read-only file system access: each method that would write, save, rename, toggle names,
 * delete or change a timestamp throws an IOException naming the handle's path, while close and
 * refresh do nothing. Handles are built only through createFileHandle, which turns an empty path
 * into the root "/" and passes this instance to each handle. When a handle computes its CRC, it
 * asks its operations object whether CRCs are supported and then either calls getCrc or falls back
 * to the handle base class calculation.
 */
package de.galbevo.firstspirit.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base implementation of a FileSystemOperations without write access.
 */
public abstract class AbstractFileSystemOperations implements FileSystemOperations<AbstractFileSystemOperations.FileHandleImpl> {
  /**
   * Fixed at construction; decides whether calculateCrc on a handle uses getCrc or the base class
   * calculation.
   */
  private final boolean _supportsCrc;
  private RestrictedFileSystemAccess _restrictedAccess;

  /**
   * Starts with no restricted access; it can still be set later through setRestrictedAccess.
   */
  protected AbstractFileSystemOperations(boolean supportsCrc) {
    this(supportsCrc, null);
  }

  protected AbstractFileSystemOperations(boolean supportsCrc, RestrictedFileSystemAccess restrictedAccess) {
    _supportsCrc = supportsCrc;
    _restrictedAccess = restrictedAccess;
  }

  @Override
  public void close() throws IOException {
    // nothing to do
  }

  @Override
  public final RestrictedFileSystemAccess getRestrictedAccess() {
    return _restrictedAccess;
  }

  @Override
  public final void setRestrictedAccess(final RestrictedFileSystemAccess access) {
    _restrictedAccess = access;
  }

  @Override
  public final FileHandleImpl getFileHandle(final String path) throws IOException {
    // The handle is created with a null type.
    return createFileHandle(path, null);
  }

  @Override
  public void refresh(final FileHandleImpl fileHandle) throws IOException {
    // nothing to do
  }

  @Override
  public void toggleNames(final FileHandleImpl dir, final String oldName1, final String oldName2, final String newName) throws IOException {
    throw new IOException("read only file " + dir.getPath());
  }

  @Override
  public void rename(final FileHandleImpl fileHandle, final String newName) throws IOException {
    throw new IOException("read only file " + fileHandle.getPath());
  }

  @Override
  public void setLastModified(final FileHandleImpl fileHandle, final long timeMillis) throws IOException {
    throw new IOException("read only file " + fileHandle.getPath());
  }

  @Override
  public void delete(final FileHandleImpl fileHandle) throws IOException {
    throw new IOException("read only file " + fileHandle.getPath());
  }

  @Override
  public final boolean supportsCrc() {
    return _supportsCrc;
  }

  @Override
  public void save(final FileHandleImpl fileHandle, final InputStream inputStream, final boolean pack) throws IOException {
    throw new IOException("read only file " + fileHandle.getPath());
  }

  @Override
  public OutputStream getOutputStream(final FileHandleImpl fileHandle, final boolean pack) throws IOException {
    throw new IOException("read only file " + fileHandle.getPath());
  }

  @Override
  public void mkdirs(final FileHandleImpl fileHandle) throws IOException {
    // Creating directories fails only for a handle of type UNKNOWN; for a handle of any other type
    // the call returns without changing anything.
    if (fileHandle.getType() == FileType.UNKNOWN) {
      throw new IOException("read only directory " + fileHandle.getPath());
    }
  }

  /**
   * Throws here, so a subclass constructed with supportsCrc true needs to override this, or every
   * CRC request on its handles fails.
   */
  public long getCrc(final FileHandleImpl fileHandle) throws IOException {
    throw new UnsupportedOperationException();
  }

  protected final FileHandleImpl createFileHandle(final String path, final FileType type) {
    // An empty path, e.g. getFileHandle(""), yields a handle for "/"; a null path throws a
    // NullPointerException at isEmpty.
    if (path.isEmpty()) {
      return new FileHandleImpl(this, "/", type);
    }
    return new FileHandleImpl(this, path, type);
  }

  protected final static class FileHandleImpl extends de.galbevo.firstspirit.io.FileHandleImpl<FileHandleImpl> {

    /**
     * Private, so code outside the enclosing class obtains handles only through createFileHandle.
     */
    private FileHandleImpl(final FileSystemOperations<FileHandleImpl> factory, final String path, final FileType type) {
      super(factory, path, type);
    }

    @Override
    protected final long calculateCrc() throws IOException {
      final AbstractFileSystemOperations fso = (AbstractFileSystemOperations) getFileSystemOperations();
      // With CRC support the subclass's getCrc supplies the value; otherwise the handle base class
      // computes it.
      if (fso.supportsCrc()) {
        return fso.getCrc(this);
      }
      return super.calculateCrc();
    }
  }

}
