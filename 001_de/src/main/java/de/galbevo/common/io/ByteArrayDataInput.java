/*
 * Reads big-endian primitives, modified-UTF strings and raw bytes from a region of a byte array.
 * Every call is passed to one DataInputStream over a ByteArrayInputStream, so all reads advance a
 * single shared position. The read method serves the Varint.ByteInput contract, so varint decoding
 * and DataInput reads can be mixed on the same cursor. The available method reports how many bytes
 * of the region are left.
 */
package de.galbevo.common.io;

import de.galbevo.common.math.Varint;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A data input class for reading from a byte array.
 */
public class ByteArrayDataInput implements DataInput, Varint.ByteInput {

	private final DataInputStream _din;

	/**
	 * Create a new DataInput object to read from a given byte array.
	 */
	public ByteArrayDataInput(final byte[] bytes) {
		// Covers the whole array, from index 0 to its end.
		this(bytes, 0, bytes.length);
	}

	/**
	 * Create a new DataInput object to read from a given byte array.
	 */
	public ByteArrayDataInput(final byte[] bytes, final int offset, final int length) {
		// Reading stops at offset plus length. For example, offset 4 and length 8 on a 20-byte
		// array expose bytes 4 to 11, and a readInt with only 2 of those bytes left throws
		// EOFException.
		_din = new DataInputStream(new ByteArrayInputStream(bytes, offset, length));
	}

	/**
	 * This is the entry point for varint decoding. Like readByte, it throws EOFException at the
	 * end of the region instead of returning -1.
	 */
	public byte read() throws IOException {
		return _din.readByte();
	}

	@Override
	public void readFully(final byte[] b) throws IOException {
		_din.readFully(b);
	}

	@Override
	public void readFully(final byte[] b, final int off, final int len) throws IOException {
		_din.readFully(b, off, len);
	}

	@Override
	public int skipBytes(final int n) throws IOException {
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

	@Deprecated
	@Override
	public String readLine() throws IOException {
		// DataInputStream.readLine turns each byte into a char without any charset decoding, so it
		// suits only single-byte text.
		return _din.readLine();
	}

	@Override
	public String readUTF() throws IOException {
		// Expects the two-byte length prefix that DataOutput.writeUTF writes in front of the
		// modified-UTF bytes.
		return _din.readUTF();
	}

	/**
	 * Wraps the checked exception, so callers can ask for the remaining byte count without
	 * handling IOException.
	 */
	public int available() {
		try {
			return _din.available();
		} catch (IOException e) {
			throw new IllegalStateException(e);  // should never happen
		}
	}
}
