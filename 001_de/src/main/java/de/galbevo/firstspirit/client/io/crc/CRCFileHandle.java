package de.galbevo.firstspirit.client.io.crc;

import de.galbevo.firstspirit.io.FileHandleImpl;
import de.galbevo.firstspirit.io.FileType;
import de.galbevo.firstspirit.io.SyncFileHandle;

import java.io.IOException;

/**
 * A CRC-aware filehandle
 *
 */
public class CRCFileHandle extends FileHandleImpl<CRCFileHandle> implements SyncFileHandle {
  private CRCFile _file;

  /**
   * Creates a new CRCFileHandle object
   *
   * @param operations the referring fileSystemOperations
   * @param path the path of the filehandle
   * @param file a crcFile is used to initialize the CRCFileHandle
   */
  CRCFileHandle(final CRCFileSystem.CRCFileSystemOperations operations, final String path, final CRCFile file) {
    // A null file gives type UNKNOWN here; the accessors then fall back to the inherited ones.
    super(operations, path, file != null ? file.getType() : FileType.UNKNOWN);
    _file = file;
  }

  @Override
  protected void defaultSwap(final String toBeDeletedName) throws IOException {
    super.defaultSwap(toBeDeletedName);
  }

  @Override
  public long getSize() {
    return _file != null ? _file.getLength() : super.getSize();
  }

  @Override
  public long getCrc() throws IOException {
    if (_file != null && _file.hasCrc()) {
      return _file.getCrc();
    } else {
      // Falls back to the inherited calculation when there is no CRCFile or it holds no valid
      // checksum.
      return super.getCrc();
    }
  }

  protected void setCrcInternal(final long crc) {
    _file.setCrcInternal(crc);
  }

  @Override
  public long getLastModified() {
    return _file != null ? _file.getLastModified() : super.getLastModified();
  }

  @Override
  public void setLastModified(final long time) throws IOException {
    // The remote time is set first; the cached value, if any, is only updated if that call does not
    // throw.
    super.setLastModified(time);
    if (_file != null) {
      _file.setLastModified(time);
    }
  }

  /**
   * Refreshes the filehandle with a CRCFile and update the internal file type
   * @param file the file
   */
  void refresh(final CRCFile file) {
    _file = file;
    // Replacing the snapshot also resets the handle type, since a path may change between file and
    // directory.
    setType(_file != null ? _file.getType() : FileType.UNKNOWN);
  }

  CRCFile getFile() {
    return _file;
  }

  @Override
  public int hashCode() {
    // Equality is delegated to the CRCFile, so handles are equal exactly when their absolute paths
    // are equal. Handles without a CRCFile fall back to the inherited path equality.
    return _file != null ? _file.hashCode() : super.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    boolean result = false;

    if (obj instanceof CRCFileHandle) {
      final CRCFile other = ((CRCFileHandle) obj).getFile();
      result = _file != null ? _file.equals(other) : other == null && super.equals(obj);
    }

    return result;
  }
}
