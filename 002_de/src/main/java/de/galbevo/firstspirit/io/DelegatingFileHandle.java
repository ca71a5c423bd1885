package de.galbevo.firstspirit.io;

/**
 * A file handle that keeps a reference to another FileHandle and strips the root name from its path.
 */
class DelegatingFileHandle extends FileHandleImpl<DelegatingFileHandle> {

  private final String _rootName;
  private final FileHandle _delegate;


  DelegatingFileHandle(FileHandleDelegatingFileSystem.FileHandleDelegatingFileSystemOperations ops, String rootName, FileHandle delegate, String path) {
    super(ops, path, null);
    // An empty root name disables stripping; otherwise it is stored with a leading slash, e.g.
    // "data" becomes "/data".
    _rootName = rootName.isEmpty() ? "" : '/' + rootName;
    _delegate = delegate;
  }

  FileHandle getDelegate() {
    return _delegate;
  }

  /**
   * With root "/data", the path "/data/a.txt" becomes "/a.txt"; paths not starting with the root
   * are returned unchanged.
   */
  @Override
  public String getPath() {
    final String path = super.getPath();
    if (_rootName.isEmpty() || !(path.equals(_rootName) || path.startsWith(_rootName + '/'))) {
      return path;
    }
    return path.length() == _rootName.length() ? "/" : path.substring(_rootName.length());
  }
}
