package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.io.FileHandle;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Global file info taking size, modification time and CRC from a file handle.
 */
class DelegatingGlobalFileInfo implements GlobalFileInfo {

  /**
   * Path, name, export data, MIME type and flags come from this info; size, time and CRC from the
   * file handle.
   */
  private final GlobalFileInfo _info;
  private final FileHandle _originFileHandle;

  /**
   * Create a delegating global file info object.
   * 
   * @param info
   *          File information
   * @param originFileHandle
   *          file handle providing size, modification time and CRC
   */
  DelegatingGlobalFileInfo(GlobalFileInfo info, FileHandle originFileHandle) {
    _info = info;
    _originFileHandle = originFileHandle;
  }

  @Override
  public List<String> getPath() {
    return _info.getPath();
  }

  @Override
  public InputStream export() {
    return _info.export();
  }

  @Override
  public String getName() {
    return _info.getName();
  }

  @Override
  public long getSize() {
    return _originFileHandle.getSize();
  }

  @Override
  public long getLastModified() {
    return _originFileHandle.getLastModified();
  }

  @Override
  public boolean hasCrc() {
    // Whether a CRC exists comes from the wrapped info, but its value comes from the file handle.
    return _info.hasCrc();
  }

  @Override
  public long getCrc() {
    // A failed CRC read gives -1 instead of an exception.
    long crc = -1;

    try {
      crc = _originFileHandle.getCrc();
    } catch (IOException e) {
      // can be ignored
    }
    return crc;
  }

  @Override
  public String getMimeType() {
    return _info.getMimeType();
  }

  @Override
  public boolean isInternal() {
    return _info.isInternal();
  }

}
