package de.galbevo.firstspirit.io;

/**
 * A file handle that keeps a reference to another FileHandle.
 */
class DelegatingFileHandle extends FileHandleImpl<DelegatingFileHandle> {

  private final FileHandle _delegate;


  DelegatingFileHandle(FileHandleDelegatingFileSystem.FileHandleDelegatingFileSystemOperations ops, FileHandle delegate, String path) {
    super(ops, path, null);
    _delegate = delegate;
  }

  FileHandle getDelegate() {
    return _delegate;
  }
}
