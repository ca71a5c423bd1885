/*
 * Base for exported files whose content comes from an InputStream, with size and CRC32 computed
 * lazily and cached. Asking for size or CRC before export buffers the whole content once through
 * bufferContent; the next export then replays that buffer instead of reopening the source. Without
 * cached values, export wraps the stream in CrcInputStream, which records size and CRC once the
 * caller reads it to its end.
 */
package de.galbevo.firstspirit.store.access.nexport.exporter;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoError;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.store.IDProvider;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public abstract class InputStreamFileInfo<T extends IDProvider> extends AbstractFileInfo<T> {

  private Long _length = null;
  private Long _crc = null;

  /**
   * This holds buffered content only until the next export, which consumes it and sets it back to
   * null.
   */
  private FileBufferedOutputStream _buffer = null;

  InputStreamFileInfo(final T element, final boolean internal) {
    super(element, internal);
  }

  abstract InputStream getContentStream();

  @Override
  public InputStream export() {
    try {
      final InputStream stream;
      if (_buffer != null) {
        stream = _buffer.getInputStream();
        _buffer = null;
      } else {
        stream = getContentStream();
      }

      return (_length != null && _crc != null) ? stream : new CrcInputStream(stream, this);
    } catch (IOException e) {
      throw new IoError(e);
    }
  }

  @Override
  public boolean hasCrc() {
    if (_crc == null) _crc = calculateCrc();
    return _crc != null;
  }

  @Override
  public long getSize() {
    if (_length != null) return _length;
    _length = calculateSize();
    return _length == null ? -1 : _length;
  }

  void setSize(Long length) {
    _length = length;
  }

  /**
   * Buffers only if nothing is buffered yet; otherwise it returns whatever length is cached.
   */
  Long calculateSize() {
    if (_buffer == null) bufferContent();
    return _length;
  }


  @Override
  public long getCrc() {
    if (_crc != null) return _crc;
    _crc = calculateCrc();
    return _crc == null ? -1 : _crc;
  }

  void setCrc(long crc) {
    _crc = crc;
  }

  Long calculateCrc() {
    if (_buffer == null) bufferContent();
    return _crc;
  }

  /**
   * Copies the whole source into the buffer, closing the buffer before reading its CRC and length.
   * Both streams are closed on every path.
   */
  private void bufferContent() {
    InputStream stream = null;
    try {
      stream = getContentStream();
      _buffer = new FileBufferedOutputStream();
      _buffer.write(stream);
      _buffer.close();
      _crc = _buffer.getCrc();
      _length = _buffer.getLength();
    } catch (IOException e) {
      throw new IoError(e);
    } finally {
      IoUtil.safeClose(stream, _buffer);
    }
  }

  /**
   * Counts bytes and updates a CRC32 as data passes through, and pushes both into the owning info
   * only when end of stream (-1) is reached. A partial read leaves the info's values untouched.
   */
  private static class CrcInputStream extends FilterInputStream {
    private final InputStreamFileInfo<?> _info;
    private final CRC32 _crc;
    private long _length;

    CrcInputStream(InputStream in, InputStreamFileInfo<?> info) {
      super(in);
      _info = info;
      _crc = new CRC32();
      _length = 0L;
    }

    @Override
    public int read() throws IOException {
      int i = super.read();
      if (i == -1) {
        _info.setSize(_length);
        _info.setCrc(_crc.getValue());
      } else if (i >= 0) {
        _length += 1;
        _crc.update(i);
      }
      return i;
    }

    @Override
    public int read(byte[] bytes) throws IOException {
      // Routed to the three-argument read, so each byte is counted exactly once.
      return read(bytes, 0, bytes.length);
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
      int i = super.read(bytes, off, len);
      if (i == -1) {
        _info.setSize(_length);
        _info.setCrc(_crc.getValue());
      } else if (i > 0) {
        _length += i;
        _crc.update(bytes, off, i);
      }
      return i;
    }
  }
}
