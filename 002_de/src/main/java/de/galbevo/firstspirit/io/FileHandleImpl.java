/*
 * Represents one path in a file system whose actual work is delegated to a shared operations
 * object, and applies that object's access rules before each operation. The constructor demands
 * SEE permission. Reads demand READ, writes demand WRITE, and deletion demands DELETE. The file
 * type is resolved lazily and then cached; mutating methods update that cache themselves instead
 * of asking the operations object again. A CRC is also cached and is cleared whenever content is
 * written. Paths are normalized by cleanPath: the root is the empty string and every other path is
 * a '/'-prefixed chain of names.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.common.io.Crc32InputStream;
import de.galbevo.common.io.EmptyOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.io.RestrictedFileSystemAccess.Operation;
import de.galbevo.firstspirit.server.io.FileSystemAccessException;
import de.galbevo.firstspirit.server.io.InvalidOperationOnTypeException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Base implementation of {@link FileHandle} delegating to
 * {@link FileSystemOperations} and checking
 * {@link RestrictedFileSystemAccess}.
 * 
 */
public class FileHandleImpl<T extends FileHandleImpl<T>> implements FileHandle {

  // constants
  private final FileSystemOperations<T> _ops;

  // state
  private String _path;
  /**
   * Null means not yet resolved; getType fills it on first use, and writes set it directly.
   */
  private FileType _type;
  /**
   * A value of 0 means no cached checksum, so a file whose real CRC is 0 is recalculated on every
   * request.
   */
  private long _crc;

  /**
   * Creates a file handle with associated file system, path, and type
   * @param factory the file system, must not be <code>null</code>
   * @param path the normalized file path, must not be <code>null</code>
   * @param type the type
   * @see FileSystem#obtain(String)
   */
  public FileHandleImpl(final FileSystemOperations<T> factory, final String path,
      final FileType type) {
    _ops = factory;
    _path = path;
    _type = type;
    // A handle that may not even be seen cannot be created; the constructor throws
    // FileSystemAccessException instead.
    check(Operation.SEE);
  }

  protected FileSystemOperations<T>getFileSystemOperations() {
    return _ops;
  }

  protected void setPath(final String value) {
    _path = value;
  }

  private T getThis() {
    return (T) this;
  }

  private void check(final Operation operation) {
    check(getThis(), operation);
  }

  private void check(final T handle, final Operation operation) {
    // Every check goes through the restrictions currently set on the shared operations object, so
    // changing them affects existing handles too.
    if (!_ops.getRestrictedAccess().isAllowed(operation, handle)) {
      throw new FileSystemAccessException(getPath(), operation);
    }
  }

  /**
   * The READ check runs on every call, so exists, isFile, isDirectory, isUnknown, delete,
   * getLastModified and toString all need READ permission as well.
   */
  @Override
  public FileType getType() {
    check(Operation.READ);
    if (_type == null) {
      _type = _ops.resolveType(getThis());
    }
    return _type;
  }

  @Override
  public boolean exists() {
    return getType() != FileType.UNKNOWN;
  }

  @Override
  public boolean isFile() {
    return getType() == FileType.FILE;
  }

  @Override
  public boolean isDirectory() {
    return getType() == FileType.DIR;
  }

  protected boolean isUnknown() {
    return getType() == FileType.UNKNOWN;
  }

  @Override
  public void mkDirs() throws IOException {
    check(Operation.WRITE);
    if (!exists()) {
      _ops.mkdirs(getThis());
      // The type is set here rather than re-resolved, so the next getType call does not touch the
      // file system.
      _type = FileType.DIR;
    } else if (isFile()) {
      throw new InvalidOperationOnTypeException("mkdirs", this);
    }
  }

  /**
   * For the root "" the index is -1 + 1 = 0, which yields the empty name.
   */
  @Override
  public String getName() {
    // This works both for the virtual root and a normalized file path
    return _path.substring(_path.lastIndexOf('/') + 1);
  }

  /**
   * Scans back to the last '/' and drops it and everything after it, ignoring one trailing slash.
   * "/a/b" becomes "/a", "/a" becomes "", and "/a/" becomes "".
   */
  public String getParentPath() {
    int index = _path.length() - 1;
    if (_path.charAt(index) == '/') {
      index--;
    }
    for (int i = index; i > 0 && _path.charAt(index) != '/'; index--, i--);
    return _path.substring(0, index);
  }

  @Override
  public String getPath() {
    return _path;
  }

  @Override
  public int compareTo(final FileHandle o) {
    return _path.compareTo(o.getPath());
  }

  @Override
  public List<FileHandle> listFiles() throws IOException {
    if (!isDirectory()) {
      throw new InvalidOperationOnTypeException("list", this);
    }
    check(Operation.READ);
    List<FileHandle> result = _ops.listChildren(getThis());
    filterFileList(result);
    return result;
  }

  public List<FileHandle> listFiles(final List<FileHandle> localFileHandles) throws IOException {
    if (!isDirectory()) {
      throw new InvalidOperationOnTypeException("list", this);
    }

    // The overload that takes local handles exists only on SyncFileSystemOperations, so any other
    // backend is rejected as an invalid operation.
    if (!(_ops instanceof SyncFileSystemOperations)) {
      throw new InvalidOperationOnTypeException("list", this);
    }

    check(Operation.READ);
    List<FileHandle> result = ((SyncFileSystemOperations)_ops).listChildren(getThis(), localFileHandles);
    filterFileList(result);
    return result;
  }

  /**
   * Removes the children the caller may not SEE, editing the list in place, so listChildren must
   * return a mutable list. The identity test skips the loop when no restrictions are set.
   */
  private void filterFileList(final List<FileHandle> result) {
    final RestrictedFileSystemAccess restrictions = _ops.getRestrictedAccess();
    if (restrictions != FileSystemImpl.ALLOW_ALL && !result.isEmpty()) {
      final Iterator<FileHandle> it = result.iterator();
      while (it.hasNext()) {
        if (!restrictions.isAllowed(Operation.SEE, it.next())) {
          it.remove();
        }
      }
    }
  }

  @Override
  public InputStream load() throws IOException {
    if (!isFile()) {
      throw new InvalidOperationOnTypeException("load", this);
    }
    check(Operation.READ);
    return _ops.load(getThis());
  }

  @Override
  public void save(final InputStream content) throws IOException {
    if (isDirectory()) {
      throw new InvalidOperationOnTypeException("save", this);
    }
    check(Operation.WRITE);
    _ops.save(getThis(), content, false);
    // The type is forced to FILE because save creates the file if it is missing.
    _type = FileType.FILE;
    fileContentChanged();
  }

  /**
   * Subclasses can override this to drop their own cached state; the base version only clears the
   * cached CRC.
   */
  protected void fileContentChanged() {
    _crc = 0L;
  }

  @Override
  public void append(final InputStream content) throws IOException {
    if (isDirectory()) {
      throw new InvalidOperationOnTypeException("append", this);
    }
    check(Operation.WRITE);
    _ops.save(getThis(), content, true);
    _type = FileType.FILE;
    fileContentChanged();
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    return getOutputStream(false);
  }

  @Override
  public OutputStream getOutputStream(final boolean append) throws IOException {
    if (isDirectory()) {
      throw new InvalidOperationOnTypeException("getOutputStream", this);
    }
    check(Operation.WRITE);
    // Resetting UNKNOWN to null forces a fresh lookup if the type is queried while the stream is
    // still open and the file may already exist.
    if (_type == FileType.UNKNOWN) {
      _type = null;
    }
    // The handle's cached type and CRC are updated only when the returned stream is closed, so the
    // caller must close it.
    return new BufferedOutputStream(_ops.getOutputStream(getThis(), append)) {
      @Override
      public void close() throws IOException {
        try {
          super.close();
          _type = FileType.FILE;
        } finally {
          // The cached CRC is cleared even if flushing fails, because some bytes may already have
          // been written.
          fileContentChanged();
        }
      }
    };
  }

  @Override
  public long getSize() {
    check(Operation.READ);
    if (isFile()) {
      return _ops.getSize(getThis());
    }
    return 0L;
  }

  @Override
  public boolean hasCrc() {
    return isFile() && _ops.supportsCrc();
  }

  @Override
  public long getCrc() throws IOException {
    check(Operation.READ);
    if (hasCrc()) {
      return getOrCalculateCrc();
    }
    return 0L;
  }

  /**
   * Uses the cached CRC when present; otherwise reads the whole file and stores the result.
   */
  private long getOrCalculateCrc() throws IOException {
    long crc = getCrcInternal();
    if (crc == 0L) {
      crc = calculateCrc();
      setCrcInternal(crc);
    }
    return crc;
  }

  protected long calculateCrc() throws IOException {
    final Crc32InputStream in = new Crc32InputStream(load());
    try {
      // The content is read only to feed the checksum stream; the bytes go to a sink that discards
      // them.
      IoUtil.copyStream(in, EmptyOutputStream.INSTANCE);
    } finally {
      in.close();
    }
    return in.getCrc32();
  }

  protected long getCrcInternal() throws IOException {
    return _crc;
  }

  protected void setCrcInternal(final long value) {
    _crc = value;
  }

  @Override
  public void delete() throws IOException {
    // Deleting something that does not exist is a silent no-op and needs no DELETE permission.
    if (!isUnknown()) {
      check(Operation.DELETE);
      _ops.delete(getThis());
      _type = FileType.UNKNOWN;
    }
  }

  @Override
  public void rename(final String newName) throws IOException {
    if (newName.indexOf('/') != -1) {
      throw new IllegalArgumentException(newName);
    }
    // The root is the empty path and has no parent in which it could be renamed.
    if (_path.isEmpty()) {
      throw new UnsupportedOperationException("rename not supported for root handle");
    }
    check(Operation.WRITE);
    _ops.rename(getThis(), newName);
    // The cached path is rebuilt only after the backend rename succeeds, so a failed rename leaves
    // the handle unchanged. For example, "/a/b" renamed to "c" becomes "/a/c".
    _path = getParentPath() + '/' + newName;
  }

  @Override
  public void swapWith(final String name) throws IOException {
    if (name.indexOf('/') != -1) {
      throw new IllegalArgumentException(name);
    }
    check(Operation.WRITE);
    // Both path arguments are computed from the old path, because _path is updated only after the
    // backend call returns.
    _ops.toggleNames(getThis(), getParentPath() + '/', getName(), name);
    _path = getParentPath() + '/' + name;
  }

  /**
   * Swaps names through a temporary name when the sibling exists. For this "a" and sibling "b":
   * "b" becomes "a_tmp", "a" becomes "b", then "a_tmp" becomes "a". If the sibling is absent, a
   * plain rename is enough.
   */
  protected void defaultSwap(final String name) throws IOException {
    final T dir = Objects.requireNonNull(getParent());
    final T handle = Objects.requireNonNull (dir.getChild(name));
    if (handle.getType() == FileType.UNKNOWN) {
      rename(name);
    } else {
      final String oldName = getName();
      handle.rename(oldName + "_tmp");
      rename(name);
      handle.rename(oldName);
    }
  }

  @Override
  public long getLastModified() {
    if (isUnknown()) {
      return -1L;
    }
    check(Operation.READ);
    return _ops.getLastModified(getThis());
  }

  @Override
  public void setLastModified(final long time) throws IOException {
    if (isUnknown()) {
      throw new InvalidOperationOnTypeException("setLastModified", this);
    }
    check(Operation.WRITE);
    _ops.setLastModified(getThis(), time);
  }

  @Override
  public T getParent() throws IOException {
    if (_path.isEmpty()) {
      return null;
    }
    final String parentPath = getParentPath();
    // A top-level path such as "/a" has parent "", which is returned as the root handle without
    // the explicit SEE check.
    if (parentPath.isEmpty()) {
      return _ops.getFileHandle("");
    }
    final T parent = _ops.getFileHandle(parentPath);
    check(parent, Operation.SEE);
    return parent;
  }

  @Override
  public T getChild(final String name) throws IOException {
    if (isFile()) {
      return null;
    }
    final String path = getPath();
    final CharSequence cleanedName = cleanPath(name);
    // The root "" plus a cleaned name "/x" gives "/x". The "/" branch covers a handle whose path
    // is a bare slash, where the cleaned name is used on its own.
    final String childPath = "/".equals(path) ? cleanedName.toString() : path + cleanedName;
    final T child = _ops.getFileHandle(childPath);
    check(child, Operation.SEE);
    return child;
  }

  /**
   * Normalizes a path to the handle form: "", "/" and null become "", and a single name "a"
   * becomes "/a". Multi-part paths resolve "." and "..", so "a/./b/../c" becomes "/a/c". Empty
   * segments, such as in "a//b", and a ".." that goes above the root throw
   * IllegalArgumentException.
   */
  public static CharSequence cleanPath(final String path) {
    if (path == null || path.isEmpty() || "/".equals(path)) {
      return "";
    }
    if (path.indexOf('/') == -1) {
      return '/' + path;
    }

    final String[] pathElements = path.charAt(0) == '/' ?
            path.substring(1).split("/") : path.split("/");

    final LinkedList<String> parts = new LinkedList<>();
    for (String pathElement : pathElements) {
      if (pathElement.isEmpty()) {
        throw new IllegalArgumentException(path);
      }
      if ("..".equals(pathElement)) {
        // outside of root
        if(parts.isEmpty()) {
          throw new IllegalArgumentException(path);
        }
        parts.removeLast();
      } else if (!".".equals(pathElement)) {
        parts.add(pathElement);
      }
    }

    // A path whose parts all cancel out, such as "./", returns "/" rather than "".
    if (parts.isEmpty()) {
      return "/";
    }

    final StringBuilder sb = new StringBuilder(path.length());
    for (String part : parts) {
      sb.append('/').append(part);
    }
    return sb;
  }

  @Override
  public int hashCode() {
    return _ops.hashCode() ^ _path.hashCode();
  }

  /**
   * Two handles are equal only if they have the same runtime class, the same operations object and
   * the same path; the cached type and CRC are ignored.
   */
  @Override
  public boolean equals(final Object o) {
    return o != null && (o == this || (o.getClass() == this.getClass() && equals((FileHandleImpl<T>) o)));
  }

  protected boolean equals(final FileHandleImpl<?> o) {
    return _ops.equals(o._ops) && _path.equals(o._path);
  }

  protected void setType(final FileType value) {
    _type = value;
  }

  /**
   * Calls getType, so printing a handle may need READ permission and may touch the file system.
   */
  @Override
  public String toString() {
    return super.toString() + '{' + _path + ',' + getType() + '}';
  }

}
