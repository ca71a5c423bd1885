package de.galbevo.firstspirit.client.io.crc;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.BufferedStream;
import de.galbevo.firstspirit.acl.Acl;
import de.galbevo.firstspirit.acl.File;
import de.galbevo.firstspirit.acl.db.AccessControlDb;
import de.galbevo.firstspirit.io.AclSynchronizer;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileSystemImpl;
import de.galbevo.firstspirit.io.FileType;
import de.galbevo.firstspirit.io.RestrictedFileSystemAccess;
import de.galbevo.firstspirit.io.SyncFileSystemOperations;
import de.galbevo.firstspirit.server.io.FileSystemAccessException;
import de.galbevo.firstspirit.storage.StorageException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a file system which holds the crc checksum of its
 * files in {@link de.galbevo.firstspirit.io.FileHandle}
 *
 */
public class CRCFileSystem extends FileSystemImpl<CRCFileHandle> implements AclSynchronizer {
  /**
   * Creates a new CRCFileSystem.
   *
   * @param conn the connection to use to retrieve file information
   * @param path the directory to use as root
   * @throws java.io.IOException if the connection is closed
   */
  public CRCFileSystem(final CRCTransferConnection conn, final String path) throws IOException {
    super(new CRCFileSystemOperations(conn, path));
  }

  @Override
  protected CRCFileSystemOperations getOperations() {
    return (CRCFileSystemOperations) super.getOperations();
  }

  private static List<Acl> getAcls(final AccessControlDb db) throws IOException {
    try {
      return db.getAcls();
    } catch (StorageException e) {
      throw new IOException(e);
    }
  }

  private static List<File> getFiles(final AccessControlDb db, final Acl acl) throws IOException {
    try {
      return db.getFiles(acl);
    } catch (StorageException e) {
      throw new IOException(e);
    }
  }

  /**
   * Implementation of the AclSynchronizer
   * @param localAclDb the local acl database
   * @param pathPrefix optional path prefix which is prepended to every file path
   * @param isFullSync set to true if old acl file entries on the server should be deleted after inserting the entries of the local acl database
   */
  @Override
  public void sync(final AccessControlDb localAclDb, final String pathPrefix, final boolean isFullSync) throws IOException {
    final CRCTransferConnection conn = getConnection();
    if (conn.isAccessControlDbActive()) {
      // One timestamp is shared by every entry written in this run. A full sync then deletes
      // entries older than it under the prefix.
      final long timestamp = System.currentTimeMillis();
      String path = "";
      if (pathPrefix != null && pathPrefix.length() > 0) {
        // An empty or null prefix leaves the path empty, so file paths are sent unchanged.
        path = unifyPathPrefix(pathPrefix);
      }
      final Iterable<Acl> aclIterable = getAcls(localAclDb);
      for (final Acl localAcl : aclIterable) {
        final long aclId = conn.createAcl(
            localAcl.getDocument(),
            localAcl.getPriority(),
            localAcl.getActivities(),
            localAcl.getPermissions());
        final List<File> files = getFiles(localAclDb, localAcl);
        final List<CRCTransferConnection.AclFileInfo> infos = new ArrayList<>(100);
        for (final File file : files) {
          infos.add(new CRCTransferConnection.AclFileInfo(
                  path + file.getPath(),
                  file.getElementId(),
                  file.getElementUid(),
                  file.getElementTag(),
                  file.getLength(),
                  file.getLastModified(),
                  file.getCrc32(),
                  aclId,
                  timestamp));
          // File infos are sent in batches of at most 100 per ACL, so one call never carries more
          // than 100 entries; the remainder is flushed after the loop.
          if (infos.size() >= 100) {
            conn.setAclFiles(infos);
            infos.clear();
          }
        }
        if (infos.size() > 0) {
          conn.setAclFiles(infos);
          infos.clear();
        }
      }
      // A full sync removes stale file entries under the prefix; otherwise only ACLs no file still
      // refers to are removed.
      if (isFullSync) {
        conn.deleteOldAclFiles(path, timestamp);
      } else {
        conn.deleteUnusedAcls();
      }
    }
  }

  /**
   * Returns the CRCTransferConnection for the CRCFilesystem.
   *
   * @return the CRCTransferConnection for the CRCFilesystem.
   */
  public CRCTransferConnection getConnection() {
    return getOperations()._connection;
  }

  /**
   * Unify the path prefix
   * @param pathPrefix the path prefix
   * @return the unified path prefix
   */
  private static String unifyPathPrefix(final String pathPrefix) {
    String unifiedPrefix = pathPrefix;
    if (unifiedPrefix != null) {
      // replace windows backslash by slash
      unifiedPrefix = unifiedPrefix.replace('\\', '/');
      // prefix always starts with a slash
      if (!unifiedPrefix.startsWith("/")) {
        unifiedPrefix = "/" + unifiedPrefix;
      }
      // prefix never ends with a slash
      if (unifiedPrefix.endsWith("/")) {
        // Only one trailing slash is removed, so "a/" becomes "/a", but "/" becomes the empty
        // string.
        unifiedPrefix = unifiedPrefix.substring(0, unifiedPrefix.length() - 1);
      }
    }
    return unifiedPrefix;
  }

  /**
   * The FileSystemOperations for synchronous FileHandles
   */
  public static final class CRCFileSystemOperations implements SyncFileSystemOperations<CRCFileHandle> {
    final CRCTransferConnection _connection;
    private final String _basePath;
    private RestrictedFileSystemAccess _restrictedAccess;

    /**
     * Creates a new CRCFileSystemOperations
     *
     * @param connection the CRCTransferConnection
     * @param basePath   the path
     * @throws IOException if the connection is closed
     */
    CRCFileSystemOperations(final CRCTransferConnection connection, final String basePath) throws IOException {
      _connection = connection;
      if (!_connection.isConnected()) {
        throw new IOException("Connection closed");
      }

      // One trailing slash is removed because handle paths start with a slash and are appended
      // directly to the base path.
      if (basePath.endsWith("/")) {
        _basePath = basePath.substring(0, basePath.length() - 1);
      } else {
        _basePath = basePath;
      }
    }

    /**
     * fetches a filehandle from crc-based filesystem
     *
     * @param path the path of the filehandle
     * @return the filehandle
     * @throws IOException on any I/O error
     */
    @Override
    public CRCFileHandle getFileHandle(final String path) throws IOException {
      // The connection may return null for a missing file, which gives a handle of type UNKNOWN.
      return createFileHandle(path, _connection.getFile(_basePath + path));
    }

    /**
     * Creates a crc-based filehandle with the crcFile information
     *
     * @param path the path of the filehandle
     * @param crcFile the file information used to initialize the handle
     * @return the crc filehandle
     */
    private CRCFileHandle createFileHandle(final String path, final CRCFile crcFile) {
      return new CRCFileHandle(this, path, crcFile);
    }

    /**
     * Creates all directories in the specified path
     *
     * @param handle
     *          the filehandle of the directory
     * @throws IOException
     *          if an I/O error occurs
     */
    @Override
    public void mkdirs(final CRCFileHandle handle) throws IOException {
      _connection.mkDir(_basePath + handle.getPath());
    }

    /**
     * Resolves the file type
     *
     * @param handle the file handle
     */
    @Override
    public FileType resolveType(final CRCFileHandle handle) {
      // Types come from the CRCFile snapshots, not from this operation.
      throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FileHandle> listChildren(final CRCFileHandle handle) throws IOException {
      return listChildren(handle, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FileHandle> listChildren(final CRCFileHandle handle, final List<FileHandle> localFiles) throws IOException {
      String path = handle.getPath();

      // no path needed for root directory
      if (path.length() != 1) {
        path += '/'; // child of a directory
      }
      final List<FileHandle> filehandles;
      final List<String> localFileNames;
      if (localFiles != null) {
        localFileNames = new ArrayList<>(localFiles.size());
        for (final FileHandle f : localFiles) {
          localFileNames.add(f.getName());
        }
      } else {
        localFileNames = null;
      }
      final List<CRCFile> crcFiles;
      if (localFileNames != null) {
        // When local names are given, they are passed to the connection together with the
        // directory.
        crcFiles = _connection.list(_basePath + path, localFileNames);
      } else {
        crcFiles = _connection.list(_basePath + path);
      }
      filehandles = new ArrayList<>(crcFiles.size());
      for (final CRCFile crcFile : crcFiles) {
        try {
          filehandles.add(createFileHandle(path + crcFile.getName(), crcFile));
        } catch (FileSystemAccessException e) {
          Logging.logDebug("dont have SEE permission for file '" + path + crcFile.getName()
                  + "'. would not be element of child list", CRCFileSystem.class);
        }
      }
      return filehandles;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream load(final CRCFileHandle handle) throws IOException {
      return _connection.download(_basePath + handle.getPath());
    }

    /**
     * Uploads the given InputStream to the Server
     *
     * @param handle  to the file which is uploaded
     * @param content to upload
     * @param append  if true the uploaded file will be appended to an existing file on server otherwise it will override the existing file
     * @throws IOException on any I/O error
     */
    @Override
    public void save(final CRCFileHandle handle, final InputStream content, final boolean append) throws IOException {
      final String path = _basePath + handle.getPath();
      if (append) {
        _connection.append(path, content);
      } else {
        _connection.upload(path, content);
      }

      // update crc-checksum
      final CRCFile crcFile = _connection.getFile(path);
      if (crcFile != null) {
        handle.refresh(crcFile);
      } else {
        // There was no return or exception. we can assume that someone has deleted the file
        throw new FileNotFoundException("Concurrent file modification: " + path);
      }
    }

    /**
     * Returns a new output stream
     *
     * @param handle the fileHandle
     * @param append append mode
     * @return the new output stream
     */
    @Override
    public OutputStream getOutputStream(final CRCFileHandle handle, final boolean append) {
      // The written data is buffered with a 256 KiB buffer and uploaded through save when the
      // buffer transfers it.
      final BufferedStream bufferedStream = new BufferedStream(256 * 1024);
      return bufferedStream.getOutputStream(new BufferedStream.Transfer() {

        @Override
        public void transfer(final InputStream is) throws IOException {
          try {
            save(handle, is, append);
          } finally {
            // The transfer stream is always closed, even when save throws.
            is.close();
          }
        }
      });
    }

    public boolean supportsCrc() {
      return true;
    }

    /**
     * Delete the specified file
     *
     * @param handle the file handle
     * @throws IOException on any I/O error
     */
    @Override
    public void delete(final CRCFileHandle handle) throws IOException {
      _connection.delete(_basePath + handle.getPath());
    }

    /**
     * Returns the file size
     *
     * @param handle file handle of the file
     * @return size in bytes
     */
    @Override
    public long getSize(final CRCFileHandle handle) {
      // Size comes from the CRCFile cached in the handle, so this operation is not used.
      throw new UnsupportedOperationException();
    }

    /**
     * Returns a last modified time of the file
     *
     * @param handle the file handle
     */
    @Override
    public long getLastModified(final CRCFileHandle handle) {
      throw new UnsupportedOperationException();
    }

    /**
     * Set the last modified time
     *
     * @param handle the file handle
     * @throws IOException on any I/O error
     */
    @Override
    public void setLastModified(final CRCFileHandle handle, final long time) throws IOException {
      _connection.touch(_basePath + handle.getPath(), time);
    }

    /**
     * rename the file system element
     *
     * @param handle the file handle to be renamed
     * @param name   the new name for the file
     * @throws IOException on any I/O error
     */
    @Override
    public void rename(final CRCFileHandle handle, final String name) throws IOException {
      // The new name is placed in the same parent directory. Only the last path element changes.
      _connection.rename(_basePath + handle.getPath(), _basePath + handle.getParentPath() + '/' + name);
    }

    /**
     * Toggles two file system elements
     *
     * @param handle the file handle to determine the path
     * @param dirname the directory containing both elements
     * @param oldName the old name of the first element
     * @param newName the new name of the first element
     */
    @Override
    public void toggleNames(final CRCFileHandle handle, final String dirname, final String oldName, final String newName) throws IOException {
      // dirname is joined directly to the names, so it must end with a separator.
      _connection.switchDir(_basePath + dirname + oldName, _basePath + dirname + newName);
    }

    /**
     * Refresh the specified handle
     *
     * @param handle the fileHandle
     * @throws IOException on any I/O error
     */
    @Override
    public void refresh(final CRCFileHandle handle) throws IOException {
      handle.refresh(_connection.getFile(_basePath + handle.getPath()));
    }

    /**
     * Close the filesystem
     */
    public void close() {
      _connection.disconnect();
    }

    /**
     * Returns the RestrictedFileSystemAccess
     *
     * @return the RestrictedFileSystemAccess
     */
    public RestrictedFileSystemAccess getRestrictedAccess() {
      return _restrictedAccess;
    }

    /**
     * Sets the RestrictedFileSystemAccess
     *
     * @param restrictedAccess the RestrictedFileSystemAccess
     */
    public void setRestrictedAccess(final RestrictedFileSystemAccess restrictedAccess) {
      _restrictedAccess = restrictedAccess;
    }
  }
}
