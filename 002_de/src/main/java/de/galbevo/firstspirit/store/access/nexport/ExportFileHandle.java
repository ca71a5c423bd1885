/*
 * Presents export output as a read-only file system: a handle is either a file backed by an
 * ExportFileInfo or a directory backed by an optional ExportTreeNode. Directory listings and child
 * lookups are handed to the tree node with this handle as parent, and file content comes from the
 * info's export stream. Every modifying operation throws FileSystemAccessException carrying the
 * handle's path, which is built by walking the parent links. saveTo copies a file's content and
 * modification time into another handle unless that handle is the file the info delegates to.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.io.IoError;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystem;
import de.galbevo.firstspirit.io.FileType;
import de.galbevo.firstspirit.io.RestrictedFileSystemAccess;
import de.galbevo.firstspirit.io.StoreElementFileHandle;
import de.galbevo.firstspirit.server.io.FileSystemAccessException;
import de.galbevo.firstspirit.server.io.InvalidOperationOnTypeException;
import de.galbevo.firstspirit.store.access.nexport.exporter.DelegatingFileInfo;

import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * File handle used for exporting data.
 *
 */
public class ExportFileHandle implements StoreElementFileHandle {

  /**
   * May be null; a directory without a tree node lists no files, has no children and no store
   * element.
   */
  private final ExportTreeNode _treeNode;
  private final ExportFileInfo _fileInfo;
  private final FileType _type;
  /**
   * Name and parent can be changed through package setters after construction, and getPath
   * reflects such changes.
   */
  private String _name;
  private ExportFileHandle _parent;

  ExportFileHandle(final ExportTreeNode treeNode, final ExportFileHandle parent, final ExportFileInfo fileInfo) {
    this._treeNode = treeNode;
    this._parent = parent;
    this._fileInfo = fileInfo;
    this._type = FileType.FILE;

    // Internal files get an "FS_" prefix, so an info named "schema.xml" appears as
    // "FS_schema.xml".
    if (_fileInfo.isInternal()) {
      _name = "FS_" + _fileInfo.getName();
    } else {
      _name = _fileInfo.getName();
    }
  }

  ExportFileHandle(final ExportTreeNode treeNode, final ExportFileHandle parent, final String dirName) {
    this._treeNode = treeNode;
    this._parent = parent;
    this._fileInfo = null;
    this._type = FileType.DIR;

    this._name = dirName;
  }

  public ExportTreeNode getTreeNode() {
    return _treeNode;
  }

  @Override
  public FileType getType() {
    return _type;
  }

  @Override
  public boolean isFile() {
    return _type == FileType.FILE;
  }

  @Override
  public boolean isDirectory() {
    return _type == FileType.DIR;
  }

  boolean isAllChildren() {
    return _treeNode != null && _treeNode.isAllChildren();
  }

  @Override
  public IDProvider getStoreElement() {
    if (_treeNode != null) {
      return _treeNode.getElement();
    }
    return null;
  }

  @Override
  public void setStoreElement(final IDProvider storeElement) {
    throw new UnsupportedOperationException("setStoreElement(IDProvider) not supported");
  }

  @Override
  public boolean exists() {
    // Every handle reports that it exists, without any check.
    return true;
  }

  @Override
  public List<FileHandle> listFiles() throws IOException {
    // Only directories can be listed; a file handle throws InvalidOperationOnTypeException.
    if (isDirectory()) {
      if (_treeNode != null) {
        return _treeNode.listFiles(this);
      }
      return Collections.emptyList();
    }
    throw new InvalidOperationOnTypeException("listFiles()", this);
  }

  @Override
  public void mkDirs() {
    throw new FileSystemAccessException(getPath(), RestrictedFileSystemAccess.Operation.WRITE);
  }

  @Override
  public InputStream load() throws IOException {
    // Only file handles have content; the caller gets the stream from export() and is responsible
    // for closing it, as saveTo does.
    if (_fileInfo != null) {
      return _fileInfo.export();
    }
    throw new InvalidOperationOnTypeException("load()", this);
  }

  @Override
  public void save(final InputStream content) {
    throw new FileSystemAccessException(getPath(), RestrictedFileSystemAccess.Operation.WRITE);
  }

  @Override
  public void append(final InputStream content) {
    throw new FileSystemAccessException(getPath(), RestrictedFileSystemAccess.Operation.WRITE);
  }

  @Override
  public OutputStream getOutputStream() {
    throw new FileSystemAccessException(getPath(), RestrictedFileSystemAccess.Operation.WRITE);
  }

  @Override
  public OutputStream getOutputStream(final boolean append) throws IOException {
    throw new FileSystemAccessException(getPath(), RestrictedFileSystemAccess.Operation.WRITE);
  }

  @Override
  public String getName() {
    return _name;
  }

  void setName(final String name) {
    this._name = name;
  }

  @Override
  public String getPath() {
    try {
      final StringBuilder path = new StringBuilder();
      FileHandle parent = this;
      while (null != parent) {
        // Names are prepended while walking up, with a separator before the part built so far
        // unless the current name is "/". For a root "/", a directory "a" and a file "b.xml", the
        // path grows from "b.xml" to "a/b.xml" to "/a/b.xml".
        if (path.length() > 0 && !parent.getName().equals("/")) {
          path.insert(0, FileSystem.SEPARATOR_CHAR);
        }
        path.insert(0, parent.getName());
        parent = parent.getParent();
      }
      return path.toString();
    } catch (final IOException e) {
      // getName and getParent declare IOException, which is rethrown unchecked because getPath
      // cannot throw it.
      throw new IOError(e);
    }
  }

  @Override
  public long getSize() {
    // Directories report size 0.
    if (_fileInfo != null) {
      return _fileInfo.getSize();
    }
    return 0;
  }

  @Override
  public boolean hasCrc() {
    return _fileInfo != null && _fileInfo.hasCrc();
  }

  @Override
  public long getCrc() {
    // Returns 0 when no checksum exists, so callers need hasCrc to tell this apart from a real
    // checksum of 0.
    if (_fileInfo != null && _fileInfo.hasCrc()) {
      return _fileInfo.getCrc();
    }
    return 0;
  }

  @Override
  public void delete() {
    throw new FileSystemAccessException(getPath(), RestrictedFileSystemAccess.Operation.DELETE);
  }

  @Override
  public void rename(final String newName) {
    throw new FileSystemAccessException(getPath(), RestrictedFileSystemAccess.Operation.WRITE);
  }

  @Override
  public void swapWith(final String path) {
    throw new FileSystemAccessException(getPath(), RestrictedFileSystemAccess.Operation.WRITE);
  }

  @Override
  public long getLastModified() {
    // A file info's time takes precedence, then the tree node's, with its IOException rethrown as
    // IoError, and -1 when neither is present.
    if (_fileInfo != null) {
      return _fileInfo.getLastModified();
    }
    if (_treeNode != null) {
      try {
        return _treeNode.getLastModified();
      } catch (final IOException e) {
        throw new IoError(e);
      }
    }
    return -1;
  }

  @Override
  public void setLastModified(final long time) {
    throw new FileSystemAccessException(getPath(), RestrictedFileSystemAccess.Operation.WRITE);
  }

  @Override
  public FileHandle getParent() {
    return _parent;
  }

  void setParent(final ExportFileHandle parent) {
    this._parent = parent;
  }

  @Override
  public FileHandle getChild(final String name) throws IOException {
    if (isDirectory() && _treeNode != null) {
      return _treeNode.getChild(this, name);
    }
    return null;
  }

  @Override
  public int compareTo(final FileHandle f) {
    // Directories sort before files; handles of the same kind are ordered by their full path
    // strings.
    if (this.isDirectory() && !f.isDirectory()) {
      return -1;
    }
    if (f.isDirectory() && !this.isDirectory()) {
      return 1;
    }
    return this.getPath().compareTo(f.getPath());
  }

  public boolean saveTo(final FileHandle fileHandle) throws IOException {
    // Only file handles can be saved; directories throw.
    if (_fileInfo == null) {
      throw new InvalidOperationOnTypeException("saveTo(FileHandle)", this);
    }

    // nothing to write if the target is the file this handle delegates to
    if (isDelegateFrom(fileHandle)) {
      return false;
    }

    // Returns false only for the delegate target; otherwise the content is written and the
    // modification time copied, with the stream closed in the finally block even when saving
    // fails.
    InputStream export = null;
    try {
      export = _fileInfo.export();
      fileHandle.save(export);
      fileHandle.setLastModified(_fileInfo.getLastModified());
      return true;
    } finally {
      IoUtil.safeClose(export);
    }

  }

  boolean isDelegateFrom(final FileHandle fileHandle) {
    // With a non-delegating info the delegate is null, so this compares the handle against null.
    return fileHandle.equals(getDelegate());
  }

  private FileHandle getDelegate() {
    if (_fileInfo instanceof DelegatingFileInfo) {
      return ((DelegatingFileInfo) _fileInfo).getDelegate();
    }
    return null;
  }
}
