/*
 * Wraps a file handle so that every content-changing operation is forwarded to the parent handle
 * and is then mirrored in the access control database. Each database entry holds the file's path,
 * size, checksum and modification time, plus the owner element's id, uid and tag and the id of its
 * ACL. The owner is set through setStoreElement, which AclFileSystemImpl.obtain does when an owner
 * is given, and getAcl on the file system turns it into an Acl. The fields _crc and _deleted are
 * shared with the inner stream class: _crc overrides the parent's checksum after a full stream
 * rewrite, and _deleted stops later updates.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.Crc32OutputStream;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.acl.Acl;
import de.galbevo.firstspirit.acl.File;
import de.galbevo.firstspirit.acl.db.AccessControlDb;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AclFileHandleImpl implements AclFileHandle {

  private final AclFileSystemImpl _fileSystem;
  private final FileHandle _parentHandle;
  /**
   * Owner whose id, uid, tag and ACL go into the database entry; it is null for handles from
   * getChild, listFiles or obtain without an owner, and those record id -1 and whatever ACL getAcl
   * returns for null.
   */
  private IDProvider _storeElement;
  /**
   * Checksum from the last non-appending stream write; when it is null, getCrc falls back to the
   * parent handle.
   */
  private Long _crc;
  /**
   * Set once delete succeeds, so any later updateAclFile call, for example from a stream closed
   * afterwards, does nothing.
   */
  private boolean _deleted;

  public AclFileHandleImpl(final AclFileSystemImpl fileSystem, final FileHandle parentHandle) {
    _fileSystem = fileSystem;
    _parentHandle = parentHandle;
    _deleted = false;
  }

  protected FileHandle getParentHandle() {
    return _parentHandle;
  }

  @Override
  public int compareTo(final FileHandle other) {
    return _parentHandle.compareTo(other);
  }

  @Override
  public boolean exists() {
    return _parentHandle.exists();
  }

  @Override
  public FileType getType() {
    return _parentHandle.getType();
  }

  @Override
  public boolean isFile() {
    return _parentHandle.isFile();
  }

  @Override
  public boolean isDirectory() {
    return _parentHandle.isDirectory();
  }

  @Override
  public void mkDirs() throws IOException {
    _parentHandle.mkDirs();
  }

  @Override
  public InputStream load() throws IOException {
    return _parentHandle.load();
  }

  @Override
  public void save(final InputStream in) throws IOException {
    _parentHandle.save(in);
    // The cached checksum describes earlier content, so it is cleared before the entry is
    // refreshed, and the refresh then uses the parent's checksum.
    _crc = null;
    updateAclFile();
  }

  @Override
  public void append(final InputStream in) throws IOException {
    _parentHandle.append(in);
    _crc = null;
    updateAclFile();
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    return getOutputStream(false);
  }

  @Override
  public OutputStream getOutputStream(final boolean append) throws IOException {
    // The ACL entry is updated only when the returned stream is closed, using the checksum
    // computed while writing, or the parent handle's checksum after appending.
    return new AclUpdateStream(_parentHandle.getOutputStream(append), append);
  }

  @Override
  public String getName() {
    return _parentHandle.getName();
  }

  @Override
  public String getPath() {
    return _parentHandle.getPath();
  }

  @Override
  public long getSize() {
    return _parentHandle.getSize();
  }

  @Override
  public boolean hasCrc() {
    return _parentHandle.hasCrc();
  }

  @Override
  public long getCrc() throws IOException {
    // After a full rewrite through getOutputStream, this returns the checksum computed while
    // writing instead of asking the parent.
    return _crc != null ? _crc : _parentHandle.getCrc();
  }

  @Override
  public void delete() throws IOException {
    // The entry is removed while the file still exists, so that isDirectory inside deleteAclFile
    // still distinguishes a directory from a file.
    deleteAclFile();
    _parentHandle.delete();
    _deleted = true;
  }

  @Override
  public void rename(final String name) throws IOException {
    // Drops the entry under the current path, then writes one for whatever path the parent reports
    // after the rename.
    deleteAclFile();
    _parentHandle.rename(name);
    updateAclFile();
  }

  @Override
  public void swapWith(final String path) throws IOException {
    // Same pattern as rename: the entry keyed by the old path is removed, and a fresh one is
    // written after the swap.
    deleteAclFile();
    _parentHandle.swapWith(path);
    updateAclFile();
  }

  @Override
  public long getLastModified() {
    return _parentHandle.getLastModified();
  }

  @Override
  public void setLastModified(final long lastModified) throws IOException {
    _parentHandle.setLastModified(lastModified);
    final File file = _fileSystem.getAccessControlDb().getFile(getPath());
    if (file != null) {
      // Stores the value read back from the parent rather than the argument, so the entry matches
      // what the file itself reports.
      file.setLastModified(_parentHandle.getLastModified());
      _fileSystem.getAccessControlDb().putFile(file);
    } else {
      // With no entry yet, a full one is created, using the ACL resolved for the current store
      // element.
      final Acl acl = _fileSystem.getAcl(_storeElement);
      _fileSystem.getAccessControlDb().createFile(getPath(),
                                                  getId(),
                                                  getUid(),
                                                  getTag(),
                                                  getSize(),
                                                  getLastModified(),
                                                  getCrc(),
                                                  acl.getId(),
                                                  System.currentTimeMillis());
    }
  }

  @Override
  public FileHandle getParent() throws IOException {
    return _parentHandle.getParent();
  }

  @Override
  public FileHandle getChild(final String name) throws IOException {
    final FileHandle child = _parentHandle.getChild(name);
    // Children are wrapped without a store element, so their entries get id -1 and the ACL for
    // null unless setStoreElement is called first.
    return new AclFileHandleImpl(_fileSystem, child);
  }

  @Override
  public List<FileHandle> listFiles() throws IOException {
    final List<FileHandle> children = _parentHandle.listFiles();
    final List<FileHandle> result = new ArrayList<FileHandle>(children.size());
    for (final FileHandle child : children) {
      result.add(new AclFileHandleImpl(_fileSystem, child));
    }
    return result;
  }

  @Override
  public File getAclFile() throws IOException {
    return _fileSystem.getAccessControlDb().getFile(_parentHandle.getPath());
  }

  private long getId() {
    // -1 marks a handle that has no store element.
    return _storeElement != null ? _storeElement.getId() : -1;
  }

  public String getUid() {
    return _storeElement != null && _storeElement.hasUid() ? _storeElement.getUid() : null;
  }

  public String getTag() {
    return _storeElement instanceof AbstractStoreElement ? ((AbstractStoreElement) _storeElement).getTagName() : null;
  }

  @Override
  public void updateAclFile() throws IOException {
    // A deleted handle must not recreate the entry it has just removed.
    if (_deleted) {
      return;
    }
    final AccessControlDb accessControlDb = _fileSystem.getAccessControlDb();
    // With the database closed, the update is skipped with a warning instead of failing the file
    // operation that triggered it.
    if (!accessControlDb.isOpen()) {
      Logging.logWarning("Unable to update AclFile information, AclDb ist closed!", AclFileHandle.class);
      return;
    }
    final Acl acl = _fileSystem.getAcl(_storeElement);
    final File file = accessControlDb.getFile(getPath());
    if (file != null) {
      // Matching size and checksum count as unchanged content, so the file's timestamp is set back
      // to the stored one. For example, a 100-byte file rewritten with identical bytes keeps its
      // recorded modification time. A failure there is only logged.
      if (getSize() == file.getLength() && getCrc() == file.getCrc32()) {
        try {
          _parentHandle.setLastModified(file.getLastModified());
        } catch (final IOException e) {
          Logging.logError(e.getMessage() + " to '" + StringUtil.getDateString(file.getLastModified()) + "', actual value is '" + StringUtil.getDateString(_parentHandle.getLastModified()) + '\'', AclFileHandleImpl.class);
        }
      } else {
        // The content differs, so length, modification time and checksum are taken from the file.
        file.setLength(getSize());
        file.setLastModified(getLastModified());
        file.setCrc32(getCrc());
      }
      // In both branches, the owner's identity, the ACL id and the update time are refreshed
      // before the entry is written back.
      file.setElementId(getId());
      file.setElementUid(getUid());
      file.setElementTag(getTag());
      file.setAcl(acl.getId());
      file.touchLastUpdate(System.currentTimeMillis());
      accessControlDb.putFile(file);
    } else {
      // No entry exists for this path yet, so one is created from the current file state.
      accessControlDb.createFile(getPath(),
                                 getId(),
                                 getUid(),
                                 getTag(),
                                 getSize(),
                                 getLastModified(),
                                 getCrc(),
                                 acl.getId(),
                                 System.currentTimeMillis());
    }
  }

  @Override
  public void deleteAclFile() throws IOException {
    // A directory is removed by path in one call; for a file, only an existing entry is deleted,
    // so a missing entry is not an error.
    if (isDirectory()) {
      _fileSystem.getAccessControlDb().deleteDir(getPath());
    } else {
      final File file = _fileSystem.getAccessControlDb().getFile(getPath());
      if (file != null) {
        _fileSystem.getAccessControlDb().deleteFile(file);
      }
    }
  }

  public void setStoreElement(final IDProvider storeElement) {
    _storeElement = storeElement;
  }

  public IDProvider getStoreElement() {
    return _storeElement;
  }

  @Override
  public int hashCode() {
    // Mirrors equals: the store element takes part only when it is set, and its hash is combined
    // with the parent handle's by XOR.
    return _storeElement != null ? _storeElement.hashCode() ^ _parentHandle.hashCode() : _parentHandle.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj instanceof AclFileHandleImpl) {
      final AclFileHandleImpl other = (AclFileHandleImpl) obj;
      // Two handles are equal when their parent handles are equal and their store elements are
      // either both null or equal.
      return _storeElement != null ? _storeElement.equals(other.getStoreElement()) && _parentHandle.equals(other.getParentHandle())
              : other.getStoreElement() == null && _parentHandle.equals(other.getParentHandle());
    }
    return false;
  }

  /**
   * Helper class which updates the acl information, when the stream is closed.
   */
  private class AclUpdateStream extends Crc32OutputStream {

    /**
     * Guards close so that the checksum capture and the database update run only on the first
     * call.
     */
    private final AtomicBoolean _open = new AtomicBoolean(true);

    private final boolean _append;

    AclUpdateStream(final OutputStream out, final boolean append) {
      super(out);
      _append = append;
    }

    @Override
    public void close() throws IOException {
      if (_open.getAndSet(false)) {
        // Closing first pushes all bytes to the parent before the checksum is read and the entry
        // is written.
        super.close();
        // An appending stream has seen only the appended bytes, so its checksum cannot describe
        // the whole file; clearing the cache makes getCrc use the parent's checksum instead.
        _crc = _append ? null : super.getCrc();
        updateAclFile();
      }
    }
  }
}
