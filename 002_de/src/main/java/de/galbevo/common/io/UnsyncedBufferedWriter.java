package de.galbevo.common.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Buffering writer without locking, for use by a single thread.
 */
public class UnsyncedBufferedWriter extends Writer {

  private static final int DEFAULT_SIZE = 8192;

  private final Writer _out;
  private final char[] _buffer;
  private int _count;

  public UnsyncedBufferedWriter(final Writer out) {
    this(out, DEFAULT_SIZE);
  }

  /**
   * size must be positive: with 0 a single-character write would index past the empty buffer.
   */
  public UnsyncedBufferedWriter(final Writer out, final int size) {
    _out = out;
    _buffer = new char[size];
  }

  @Override
  public void write(final int c) throws IOException {
    if (_count == _buffer.length) {
      flushBuffer();
    }
    _buffer[_count++] = (char) c;
  }

  @Override
  public void write(final char[] cbuf, final int off, final int len) throws IOException {
    // Chunks at least as big as the buffer skip it, after flushing so the order of characters is
    // kept.
    if (len >= _buffer.length) {
      flushBuffer();
      _out.write(cbuf, off, len);
      return;
    }
    // When the chunk does not fit in the remaining space, the buffered characters are written
    // first.
    if (len > _buffer.length - _count) {
      flushBuffer();
    }
    System.arraycopy(cbuf, off, _buffer, _count, len);
    _count += len;
  }

  @Override
  public void write(final String str, final int off, final int len) throws IOException {
    // Same rules as for arrays: flush when the string does not fit, bypass the buffer when it is
    // as large as the buffer.
    if (len > _buffer.length - _count) {
      flushBuffer();
      if (len >= _buffer.length) {
        _out.write(str, off, len);
        return;
      }
    }
    str.getChars(off, off + len, _buffer, _count);
    _count += len;
  }

  private void flushBuffer() throws IOException {
    if (_count > 0) {
      _out.write(_buffer, 0, _count);
      _count = 0;
    }
  }

  @Override
  public void flush() throws IOException {
    flushBuffer();
    _out.flush();
  }

  @Override
  public void close() throws IOException {
    // The target is closed even when the last flush fails.
    try {
      flushBuffer();
    } finally {
      _out.close();
    }
  }
}
