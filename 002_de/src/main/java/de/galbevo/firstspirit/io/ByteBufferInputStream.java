package de.galbevo.firstspirit.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Implementation of a {@link InputStream} which wrappes around a {@link java.nio.ByteBuffer}.
 */
@SuppressWarnings("UnusedDeclaration")
public class ByteBufferInputStream extends InputStream {

  private final ByteBuffer _buffer;

  /**
   * Creates a ByteBufferInputStream which wrappes around the passed {@link java.nio.ByteBuffer}.
   *
   * @param byteBuffer The {@link java.nio.ByteBuffer}, to which the stream should wrap around
   */
  public ByteBufferInputStream(final ByteBuffer byteBuffer) {
    this._buffer = byteBuffer;
  }

  /**
   * Reads a single byte.
   *
   * @return the next byte or -1 if EOF is reached.
   */
  @Override
  public int read() throws IOException {
    if (_buffer.remaining() > 0) {
      // The mask turns the signed byte into the range 0 to 255, keeping -1 for end of stream only.
      return _buffer.get() & 0xFF;
    }
    return -1;  // nothing left to read
  }


  /**
   * Reads into the provided bytes array
   *
   * @param bytes the data to read into
   */
  @Override
  public int read(final byte[] bytes) throws IOException {
    return read(bytes, 0, bytes.length);
  }


  /**
   * Reads as many bytes from the buffer as possible into the bytes array and returns the number of read bytes.
   *
   * @param bytes  Buffer
   * @param offset Offset of the data
   * @param length Number of bytes left to read
   * @return the number of bytes read, or -1 if nothing is left to read
   */
  @Override
  public int read(final byte[] bytes, final int offset, final int length) throws IOException {
    // check if there is anything left to read
    final int remaining = _buffer.remaining();
    // Returns -1 even when length is 0, once the buffer is empty.
    if (remaining == 0) {
      return -1;
    }
    // read as much as possible
    final int count = remaining < length ? remaining : length;
    _buffer.get(bytes, offset, count);
    return count;
  }

  @Override
  public long skip(final long n) throws IOException {
    // Skips at most the remaining bytes; a negative n is passed to position unchanged.
    final int toSkip = min(_buffer.remaining(), n);
    _buffer.position(_buffer.position() + toSkip);
    return toSkip;
  }

  private static int min(final int value, final long n) {
    // The cast is only reached when n is below an int value, so it cannot overflow.
    return value <= n ? value : (int) n;
  }

  @Override
  public int available() throws IOException {
    return _buffer.remaining();
  }

  /**
   * Mark and reset use the buffer's own mark; the read limit is ignored.
   */
  @Override
  public boolean markSupported() {
    return true;
  }

  @Override
  public synchronized void mark(int readlimit) {
    _buffer.mark();
  }

  @Override
  public synchronized void reset() throws IOException {
    // ByteBuffer.reset throws InvalidMarkException when no mark was set.
    _buffer.reset();
  }
}
