/*
 * Extends ByteArrayInputStream so the unread bytes, from the current position to the end mark, can
 * be returned as an array, exposed as a ByteBuffer view, or written to another stream, copying
 * only where needed. Every export covers only the bytes not yet read and leaves the read position
 * unchanged.
 */
package de.galbevo.common.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Optimized variant of {@link java.io.ByteArrayInputStream} with additional methods and less overhead. Note that there
 * is no need to close a {@link java.io.ByteArrayInputStream}.
 *
 * @hide
 */
public class ByteArrayBufferInputStream extends ByteArrayInputStream implements ByteArrayBuffer {

  public ByteArrayBufferInputStream(byte[] buf) {
    super(buf);
  }

  public ByteArrayBufferInputStream(byte[] buf, int offset, int length) {
    super(buf, offset, length);
  }

  @Override
  public byte[] getBuffer() {
    return buf;
  }

  @Override
  public int getOffset() {
    return pos;
  }

  @Override
  public int getLength() {
    return available();
  }

  public byte[] toByteArray() {
    // The internal array is returned itself only when nothing has been read and the array is
    // exactly full. Otherwise the unread range is copied, so pos 2 with count 10 gives an 8-byte
    // copy.
    if (pos == 0 && buf.length == count) {
      return buf;
    } else {
      int length = count - pos;
      byte[] copy = new byte[length];
      System.arraycopy(buf, pos, copy, 0, length);
      return copy;
    }
  }

  @Override
  public ByteBuffer toByteBuffer() {
    // The ByteBuffer wraps the same array, so changes made through it show up in this stream.
    return ByteBuffer.wrap(buf, pos, count - pos);
  }

  @Override
  public void writeTo(OutputStream outputStream) throws IOException {
    outputStream.write(buf, pos, count - pos);
  }

  @Override
  public void copyTo(byte[] bytes, int offset) {
    System.arraycopy(buf, pos, bytes, offset, count - pos);
  }
}
