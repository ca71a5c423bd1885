/*
 * Reads primitive values and strings from a byte array, or from a slice of it, by passing every
 * call to one DataInputStream over a ByteArrayInputStream. All reads therefore consume the same
 * bytes in order and share one position. The single-byte read method serves as the byte source for
 * Varint decoding and returns signed bytes. The available method turns the stream's checked
 * exception into an unchecked one, so callers can ask how many bytes remain without handling
 * IOException.
 */
package de.galbevo.common.io;

import de.galbevo.common.math.Varint;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Generic implementation of the DataInput interface backed by a ByteArrayInputStream.
 * This class also implements the byte input interface used for Varint reading.
 *
 * @hide
 */
public class ByteArrayDataInput implements DataInput, Varint.ByteInput {

  private final DataInputStream _din;

  public ByteArrayDataInput(byte[] bytes) {
    this(bytes, 0, bytes.length);
  }

  /**
   * Offset and length bound the readable range, so a read past offset + length meets end of stream
   * even if the array holds more bytes.
   */
  public ByteArrayDataInput(byte[] bytes, int offset, int length) {

    _din = new DataInputStream(new ByteArrayInputStream(bytes, offset, length));
  }

  @Override
  public byte read() throws IOException {
    // At the end of the bytes this throws EOFException instead of returning -1, so a caller
    // decoding a truncated value gets an exception rather than a sentinel byte.
    return _din.readByte();
  }

  @Override
  public void readFully(byte[] b) throws IOException {
    _din.readFully(b);
  }

  @Override
  public void readFully(byte[] b, int off, int len) throws IOException {
    _din.readFully(b, off, len);
  }

  @Override
  public int skipBytes(int n) throws IOException {
    return _din.skipBytes(n);
  }

  @Override
  public boolean readBoolean() throws IOException {
    return _din.readBoolean();
  }

  @Override
  public byte readByte() throws IOException {
    return _din.readByte();
  }

  @Override
  public int readUnsignedByte() throws IOException {
    return _din.readUnsignedByte();
  }

  @Override
  public short readShort() throws IOException {
    return _din.readShort();
  }

  @Override
  public int readUnsignedShort() throws IOException {
    return _din.readUnsignedShort();
  }

  @Override
  public char readChar() throws IOException {
    return _din.readChar();
  }

  @Override
  public int readInt() throws IOException {
    return _din.readInt();
  }

  @Override
  public long readLong() throws IOException {
    return _din.readLong();
  }

  @Override
  public float readFloat() throws IOException {
    return _din.readFloat();
  }

  @Override
  public double readDouble() throws IOException {
    return _din.readDouble();
  }

  @Override
  @Deprecated
  public String readLine() throws IOException {
    return _din.readLine();
  }

  @Override
  public String readUTF() throws IOException {
    return _din.readUTF();
  }

  public int available() {
    try {
      return _din.available();
    } catch (IOException e) {
      // Wrapping keeps the checked IOException out of this method's signature, so it can be called
      // where no I/O failure is expected.
      throw new IllegalStateException(e);
    }
  }
}
