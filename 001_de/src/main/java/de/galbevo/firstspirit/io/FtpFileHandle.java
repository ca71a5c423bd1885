/*
 * Caches the type, size and modification time of one remote FTP entry, taken from an FTPFile
 * listing entry. When the base class reports a content change, the handle is marked stale, and the
 * next read of type, size or modification time asks its operations object to reload the entry from
 * the server. Those reads can therefore issue a listing command, and a failed reload surfaces as
 * an unchecked IoError.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.common.io.IoError;

import java.io.IOException;
import java.util.Calendar;

import org.apache.commons.net.ftp.FTPFile;

public final class FtpFileHandle extends FileHandleImpl<FtpFileHandle> {

  private long _lastChanged;
  private long _size; ///////////////////////< file size in bytes
  /**
   * Set to true only by fileContentChanged and cleared after a successful refresh.
   */
  private boolean _needRefresh;


  public FtpFileHandle(final FtpFileSystemOperations factory, final String name) {
    super(factory, name, FileType.UNKNOWN);
    _needRefresh = false;
  }

  public FtpFileHandle(final FtpFileSystemOperations factory, final String name, final FTPFile ftpFile) {
    super(factory, name, getFileTypeOfFtpFile(ftpFile));
    update(ftpFile);
    _needRefresh = false;
  }

  static FileType getFileTypeOfFtpFile(final FTPFile ftpFile) {
    if (ftpFile == null) {
      return FileType.UNKNOWN;
    }
    if (ftpFile.isDirectory()) {
      return FileType.DIR;
    }
    return FileType.FILE;
  }

  void update(final FTPFile ftpFile) {
    if (ftpFile != null) {
      if (ftpFile.isFile()) {
        _size = ftpFile.getSize();
        setType(FileType.FILE);
      } else {
        if (ftpFile.isDirectory()) {
          setType(FileType.DIR);
        }
        _size = 0;
      }
      final Calendar timestamp = ftpFile.getTimestamp();
      // A listing entry without a timestamp gives 0.
      _lastChanged = timestamp == null ? 0 : timestamp.getTimeInMillis();
    } else {
      _size = 0;
      _lastChanged = 0;
    }
  }

  @Override
  public FileType getType() {
    refreshIfNeeded();
    return super.getType();
  }

  @Override
  public long getSize() {
    refreshIfNeeded();
    return _size;
  }

  @Override
  public long getLastModified() {
    refreshIfNeeded();
    return _lastChanged;
  }

  @Override
  public void delete() throws IOException {
    super.delete();
    // Clears the cached size and time; the type is left as it was.
    update(null);
  }

  /**
   * Changes the name of the handle (the path within the same parent) without touching the server.
   */
  void setName(final String name) {
    // Keeps the parent path; for example path /a/b with name c becomes /a/c.
    setPath(getParentPath() + '/' + name);
  }

  private void refreshIfNeeded() {
    if (_needRefresh) {
      try {
        getFileSystemOperations().refresh(this);
      } catch (IOException e) {
        // Wrapped in an unchecked error because the getters that call this cannot throw
        // IOException.
        throw new IoError(e);
      }
      _needRefresh = false;
    }
  }

  @Override
  protected void fileContentChanged() {
    super.fileContentChanged();
    _needRefresh = true;
  }
}
