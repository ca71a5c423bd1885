/*
 * Extends ByteArrayOutputStream so the written bytes can be exposed through the ByteArrayBuffer
 * methods without copying, and so the stream can be filled directly from an input stream. Every
 * exposed range starts at offset 0 and spans count bytes.
 */
package de.galbevo.common.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteArrayBufferOutputStream extends ByteArrayOutputStream implements ByteArrayBuffer {

  public ByteArrayBufferOutputStream(int size) {
    super(size);
  }

  public ByteArrayBufferOutputStream(InputStream inputStream) throws IOException {
    // available only sets the initial capacity; the buffer still grows if the stream supplies more
    // bytes.
    super(inputStream.available());
    // A ByteArrayBuffer input writes its unread range straight into this stream, while other
    // streams are copied through IoUtil.copyStream.
    if (inputStream instanceof ByteArrayBuffer) {
      ((ByteArrayBuffer) inputStream).writeTo(this);
    } else {
      IoUtil.copyStream(inputStream, this, false);
    }
  }

  @Override
  public byte[] getBuffer() {
    return buf;
  }

  @Override
  public int getOffset() {
    return 0;
  }

  @Override
  public int getLength() {
    return count;
  }

  public byte[] toByteArray() {
    // When the array is exactly full it is returned itself, so the caller and this stream then
    // share the same array.
    if (buf.length == count) {
      return buf;
    }
    return super.toByteArray(); // copy
  }

  @Override
  public ByteBuffer toByteBuffer() {
    return ByteBuffer.wrap(buf, 0, count);
  }

  @Override
  public void copyTo(byte[] bytes, int offset) {
    System.arraycopy(buf, 0, bytes, offset, count);
  }

  public ByteArrayInputStream toInputStream() {
    // The stream reads the internal array directly and stops at the current count, so bytes
    // written afterwards are not visible through it.
    return new ByteArrayInputStream(buf, 0, count);
  }
}
