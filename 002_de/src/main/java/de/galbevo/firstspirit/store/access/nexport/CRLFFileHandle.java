/*
 * Wraps a file handle of type FILE so that reading it yields the content with each CR LF pair
 * turned into a single LF, and reports the size and CRC of that converted content rather than of
 * the stored bytes. Most operations, writes included, go straight to the wrapped handle. load puts
 * a CRLFInputStream over the wrapped stream. Until the CRC and length are known, it also adds a
 * CrcFileHandleStream on top, which writes both values back into this handle's fields once the
 * stream reaches its end. getCrc and getSize trigger that step by reading the whole converted
 * stream once through computeCrcAndLength.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.common.io.EmptyOutputStream;
import de.galbevo.common.io.IoError;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.io.FileType;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.CRC32;

/**
 * {@link CRLFFileHandle} allows reading files with CR/LF occurrences translated to LF. Note that the
 * {@link #getCrc()} method for this file handle computes the CRC based on the streams provided by {@link #load()}.
 * 
 */
public class CRLFFileHandle implements FileHandle {

  private final FileHandle _fileHandle;
  /**
   * -1 in either field means the value has not been computed yet. A CRC32 value is never negative,
   * so the marker cannot clash with a real result.
   */
  private long _crc;
  private long _length;

  /**
   * @param fh The file handle to wrap.
   * @throws IllegalArgumentException if {@code fh} is not of type {@link FileType#FILE}
   */
  CRLFFileHandle(final FileHandle fh) {
    if (fh.getType() != FileType.FILE) {
      throw new IllegalArgumentException("Illegal file type: " + "file '" + fh.getName() + "' (path=" + fh.getPath() + ") is of type "
          + fh.getType() + " - expected " + FileType.FILE);
    }

    _fileHandle = fh;
    _crc = -1;
    _length = -1;
  }

  @Override
  public void append(final InputStream content) throws IOException {
    _fileHandle.append(content);
  }

  @Override
  public void delete() throws IOException {
    _fileHandle.delete();
  }

  @Override
  public boolean exists() {
    return _fileHandle.exists();
  }

  @Override
  public FileHandle getChild(final String path) throws IOException {
    return _fileHandle.getChild(path);
  }

  @Override
  public long getCrc() throws IOException {
    // The first call reads the whole file; later calls reuse the stored value.
    computeCrcAndLength();
    return _crc;
  }

  @Override
  public long getLastModified() {
    return _fileHandle.getLastModified();
  }

  @Override
  public String getName() {
    return _fileHandle.getName();
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    return _fileHandle.getOutputStream();
  }

  @Override
  public OutputStream getOutputStream(final boolean append) throws IOException {
    return _fileHandle.getOutputStream(append);
  }

  @Override
  public FileHandle getParent() throws IOException {
    return _fileHandle.getParent();
  }

  @Override
  public String getPath() {
    return _fileHandle.getPath();
  }

  @Override
  public long getSize() {
    try {
      // getSize cannot throw a checked exception, so a read failure is rethrown as the unchecked
      // IoError.
      computeCrcAndLength();
      return _length;
    } catch (final IOException e) {
      throw new IoError(e);
    }
  }

  @Override
  public FileType getType() {
    return _fileHandle.getType();
  }

  @Override
  public boolean hasCrc() {
    // Always true, because the CRC is computed on demand from the converted content instead of
    // being taken from the wrapped handle.
    return true;
  }

  @Override
  public boolean isDirectory() {
    return _fileHandle.isDirectory();
  }

  @Override
  public boolean isFile() {
    return _fileHandle.isFile();
  }

  @Override
  public List<FileHandle> listFiles() throws IOException {
    return _fileHandle.listFiles();
  }

  @Override
  public InputStream load() throws IOException {
    final CRLFInputStream in = new CRLFInputStream(_fileHandle.load());
    // Once both values are stored, the counting wrapper is skipped and the caller gets the plain
    // converted stream.
    if ((_crc != -1) && (_length != -1)) {
      return in;
    }

    return new CrcFileHandleStream(in);
  }

  @Override
  public void mkDirs() throws IOException {
    _fileHandle.mkDirs();
  }

  @Override
  public void rename(final String path) throws IOException {
    _fileHandle.rename(path);
  }

  @Override
  public void save(final InputStream source) throws IOException {
    _fileHandle.save(source);
  }

  @Override
  public void setLastModified(final long modificationTime) throws IOException {
    _fileHandle.setLastModified(modificationTime);
  }

  @Override
  public void swapWith(final String fileHandlePath) throws IOException {
    _fileHandle.swapWith(fileHandlePath);
  }

  @Override
  public int compareTo(final FileHandle fh) {
    return _fileHandle.compareTo(fh);
  }

  @Override
  public String toString() {
    return "[CRLF] " + _fileHandle;
  }

  public FileHandle getOriginalFileHandle() {
    return _fileHandle;
  }

  @Override
  public int hashCode() {
    return _fileHandle.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Two wrappers are equal when their wrapped handles are equal. Any other object is handed as
    // is to the wrapped handle's equals.
    if (obj instanceof CRLFFileHandle) {
      return _fileHandle.equals(((CRLFFileHandle) obj).getOriginalFileHandle());
    }
    return _fileHandle.equals(obj);
  }

  private void computeCrcAndLength() throws IOException {
    if ((_crc != -1) && (_length != -1)) {
      return; // already computed
    }

    InputStream in = null;
    try {
      in = load();
      IoUtil.copyStream(in, EmptyOutputStream.INSTANCE, true);
    } finally {
      IoUtil.safeClose(in);
    }
  }

  /**
   * Stream computing CRC and length of the bytes read; on end of stream both values are
   * stored in the enclosing file handle.
   */
  class CrcFileHandleStream extends FilterInputStream {
    private final CRC32 _crc32 = new CRC32();
    private long _byteCount = 0;

    @SuppressWarnings("synthetic-access")
    CrcFileHandleStream(InputStream in) {
      super(in);
    }

    @Override
    public boolean markSupported() {
      // Mark and reset are refused because replaying bytes would add them to the CRC and the count
      // a second time.
      return false;
    }

    @Override
    public int read() throws IOException {
      int b = super.read();
      if (b == -1) {
        finish();
      } else {
        _crc32.update(b);
        _byteCount++;
      }
      return b;
    }

    @Override
    public int read(byte[] b) throws IOException {
      return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      int n = super.read(b, off, len);
      if (n == -1) {
        finish();
      } else {
        _crc32.update(b, off, n);
        _byteCount += n;
      }
      return n;
    }

    void finish() throws IOException {
      // Only the first stream to reach its end stores the values; later ones leave them untouched.
      if ((CRLFFileHandle.this._crc == -1) || (CRLFFileHandle.this._length == -1)) {
        CRLFFileHandle.this._crc = _crc32.getValue();
        CRLFFileHandle.this._length = _byteCount;
      }
    }
  }
}
