/*
 * Collects binary data in a growable in-memory buffer: each DataOutput primitive is encoded by a
 * DataOutputStream layered over a ByteArrayBufferOutputStream, and the buffer views (getBuffer,
 * getOffset, getLength, toByteArray, writeTo and copyTo) read straight from that inner stream.
 * Both fields reach the same bytes, so data written through either one appears in every view, and
 * reset empties it for reuse.
 */
package de.galbevo.common.io;

import de.galbevo.common.math.Varint;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ByteArrayDataOutput implements DataOutput, ByteArrayBuffer, Varint.ByteOutput {
  public static final int DEFAULT_INITIAL_BUFFER_SIZE = 32;

  /**
   * Holds the bytes. size and all buffer views come from here, so they count bytes written
   * directly to it as well as those passed through _dout.
   */
  private final ByteArrayBufferOutputStream _bout;
  private final DataOutputStream _dout;

  public ByteArrayDataOutput() {
    this(DEFAULT_INITIAL_BUFFER_SIZE);
  }

  public ByteArrayDataOutput(final int initialBufferSize) {
    _bout = new ByteArrayBufferOutputStream(initialBufferSize);
    _dout = new DataOutputStream(_bout);
  }

  /**
   * Delegates to writeByte, so this overload and write(int) both emit exactly one byte.
   */
  @Override
  public void write(final byte b) throws IOException {
    _dout.writeByte(b);
  }

  @Override
  public void write(final int b) throws IOException {
    _dout.write(b);
  }

  @Override
  public void write(final byte[] b) throws IOException {
    _dout.write(b);
  }

  @Override
  public void write(final byte[] b, int off, int len) throws IOException {
    _dout.write(b, off, len);
  }

  /** Writes the contents of an input stream to this output stream.
   * @param inputStream the stream to read bytes from
   * @return the number of bytes written
   * @throws IOException if reading from the input stream or writing to this stream causes an {@link IOException}.
   */
  public long write(final InputStream inputStream) throws IOException {
    // A ByteArrayBuffer stream hands over its bytes in one writeTo call instead of being read in
    // chunks. Its length is taken first because that is the value returned.
    if(inputStream instanceof ByteArrayBuffer) {
      final ByteArrayBuffer buffer = (ByteArrayBuffer)inputStream;
      final int length = buffer.getLength();
      buffer.writeTo(_dout);
      return length;
    } else {
      // Other streams go through IoUtil.copyStream, which writes into the byte stream directly
      // rather than through the DataOutputStream layer, and its result is returned.
      return IoUtil.copyStream(inputStream, _bout, false);
    }
  }

  public void flush() throws IOException {
    _dout.flush();
  }

  public void writeBoolean(final boolean v) throws IOException {
    _dout.writeBoolean(v);
  }

  public void writeByte(final int v) throws IOException {
    _dout.writeByte(v);
  }

  public void writeShort(final int v) throws IOException {
    _dout.writeShort(v);
  }

  public void writeChar(final int v) throws IOException {
    _dout.writeChar(v);
  }

  public void writeInt(final int v) throws IOException {
    _dout.writeInt(v);
  }

  public void writeLong(final long v) throws IOException {
    _dout.writeLong(v);
  }

  public void writeFloat(final float v) throws IOException {
    _dout.writeFloat(v);
  }

  public void writeDouble(final double v) throws IOException {
    _dout.writeDouble(v);
  }

  public void writeBytes(final String s) throws IOException {
    _dout.writeBytes(s);
  }

  public void writeChars(final String s) throws IOException {
    _dout.writeChars(s);
  }

  public void writeUTF(final String str) throws IOException {
    _dout.writeUTF(str);
  }

  /**
   * Reads the count from the byte stream, not from the DataOutputStream, so bytes added by
   * write(InputStream) are included.
   */
  public int size() {
    return _bout.size();
  }

  @Override
  public byte[] getBuffer() {
    return _bout.getBuffer();
  }

  @Override
  public int getOffset() {
    return _bout.getOffset();
  }

  @Override
  public int getLength() {
    return _bout.getLength();
  }

  @Override
  public byte[] toByteArray() {
    return _bout.toByteArray();
  }

  @Override
  public ByteBuffer toByteBuffer() {
    return _bout.toByteBuffer();
  }

  @Override
  public void writeTo(final OutputStream out) throws IOException {
    _bout.writeTo(out);
  }

  @Override
  public void copyTo(final byte[] buffer, final int offset) {
    _bout.copyTo(buffer, offset);
  }

  public void reset() {
    _bout.reset();
  }

}
