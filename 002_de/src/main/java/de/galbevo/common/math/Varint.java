package de.galbevo.common.math;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Variable-length coding of integers: seven bits per byte, least significant group first, the high bit
 * set on every byte but the last. Signed values are zig-zag coded first, so small negative numbers stay short.
 */
public final class Varint {

  /** Source of single bytes. */
  public interface ByteInput {
    byte read() throws IOException;
  }

  /** Sink of single bytes. */
  public interface ByteOutput {
    void write(byte b) throws IOException;
  }

  /** Reads from a {@link DataInput}. */
  public static final class ByteDataInput implements ByteInput {
    private final DataInput _in;

    public ByteDataInput(final DataInput in) {
      _in = in;
    }

    @Override
    public byte read() throws IOException {
      return _in.readByte();
    }
  }

  /** Writes to a {@link DataOutput}. */
  public static final class ByteDataOutput implements ByteOutput {
    private final DataOutput _out;

    public ByteDataOutput(final DataOutput out) {
      _out = out;
    }

    @Override
    public void write(final byte b) throws IOException {
      _out.writeByte(b);
    }
  }

  /** Reads from the position of a {@link ByteBuffer}. */
  public static final class ByteBufferInput implements ByteInput {
    private final ByteBuffer _buffer;

    public ByteBufferInput(final ByteBuffer buffer) {
      _buffer = buffer;
    }

    @Override
    public byte read() throws IOException {
      if (!_buffer.hasRemaining()) {
        // End of buffer is reported as EOFException, the same as a DataInput at its end.
        throw new EOFException();
      }
      return _buffer.get();
    }
  }


  private Varint() {
  }


  public static void writeUnsignedVarLong(long value, final ByteOutput out) throws IOException {
    // The unsigned shift lets negative values end the loop; any negative long takes ten bytes.
    // Example: 300 is written as 0xAC 0x02.
    while ((value & ~0x7FL) != 0L) {
      out.write((byte) ((value & 0x7F) | 0x80));
      value >>>= 7;
    }
    out.write((byte) value);
  }

  public static void writeSignedVarLong(final long value, final ByteOutput out) throws IOException {
    // Zig-zag coding maps 0, -1, 1, -2 to 0, 1, 2, 3.
    writeUnsignedVarLong((value << 1) ^ (value >> 63), out);
  }

  public static void writeUnsignedVarInt(int value, final ByteOutput out) throws IOException {
    while ((value & ~0x7F) != 0) {
      out.write((byte) ((value & 0x7F) | 0x80));
      value >>>= 7;
    }
    out.write((byte) value);
  }

  public static void writeSignedVarInt(final int value, final ByteOutput out) throws IOException {
    // Same zig-zag on 32 bits; a negative int written unsigned takes five bytes.
    writeUnsignedVarInt((value << 1) ^ (value >> 31), out);
  }

  public static long readUnsignedVarLong(final ByteInput in) throws IOException {
    long value = 0L;
    int shift = 0;
    byte b;
    while (((b = in.read()) & 0x80) != 0) {
      value |= (long) (b & 0x7F) << shift;
      shift += 7;
      // A tenth byte with the continuation bit set fails, so at most ten bytes are read.
      if (shift > 63) {
        throw new IOException("Variable length quantity is too long");
      }
    }
    return value | ((long) b << shift);
  }

  public static long readSignedVarLong(final ByteInput in) throws IOException {
    final long raw = readUnsignedVarLong(in);
    // Undoes zig-zag, e.g. 3 gives 1 ^ -1 = -2.
    return (raw >>> 1) ^ -(raw & 1);
  }

  public static int readUnsignedVarInt(final ByteInput in) throws IOException {
    int value = 0;
    int shift = 0;
    byte b;
    while (((b = in.read()) & 0x80) != 0) {
      value |= (b & 0x7F) << shift;
      shift += 7;
      if (shift > 35) {
        throw new IOException("Variable length quantity is too long");
      }
    }
    return value | (b << shift);
  }

  public static int readSignedVarInt(final ByteInput in) throws IOException {
    final int raw = readUnsignedVarInt(in);
    return (raw >>> 1) ^ -(raw & 1);
  }
}
