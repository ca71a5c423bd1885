package de.galbevo.common.io;

import de.galbevo.common.math.Varint;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A data output stream that writes to a byte array buffer. With this class you have direct access
 * to a single buffer, enabling you to read from it without having to create a byte array copy each time.
 *
 */
public class ByteArrayDataOutput implements DataOutput, ByteArrayBuffer, Varint.ByteOutput {

	/**
	 * The default initial buffer size (32 byte).
	 */
	public static final int DEFAULT_INITIAL_BUFFER_SIZE = 32;
	private final ByteArrayBufferOutputStream _bout;
	private final DataOutputStream _dout;

	/**
	 * Create a new ByteArrayDataOutput with default initial buffer size.
	 */
	public ByteArrayDataOutput() {
		this(DEFAULT_INITIAL_BUFFER_SIZE);
	}

	/**
	 * Create a new ByteArrayDataOutput.
	 *
	 * @param initialBufferSize the size of the initial internal buffer
	 */
	public ByteArrayDataOutput(int initialBufferSize) {
		_bout = new ByteArrayBufferOutputStream(initialBufferSize);
		_dout = new DataOutputStream(_bout);
	}

	/**
	 * Writes the low eight bits, same as writeByte.
	 */
	public void write(byte b) throws IOException {
		_dout.writeByte(b);
	}

	@Override
	public void write(int b) throws IOException {
		_dout.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		_dout.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		_dout.write(b, off, len);
	}

	public long write(final InputStream inputStream) throws IOException {
		// Buffers are written straight from their backing array without an extra copy.
		if (inputStream instanceof ByteArrayBuffer) {
			final ByteArrayBuffer buffer = (ByteArrayBuffer) inputStream;
			final int length = buffer.getLength();
			buffer.writeTo(_dout);
			// The length is taken before writing so it reflects what was copied.
			return length;
		} else {
			// Bypasses the data stream and goes to the buffer directly; the input stream stays
			// open.
			return IoUtil.copyStream(inputStream, _bout, false);
		}
	}

	public void flush() throws IOException {
		_dout.flush();
	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		_dout.writeBoolean(v);
	}

	@Override
	public void writeByte(int v) throws IOException {
		_dout.writeByte(v);
	}

	@Override
	public void writeShort(int v) throws IOException {
		_dout.writeShort(v);
	}

	@Override
	public void writeChar(int v) throws IOException {
		_dout.writeChar(v);
	}

	@Override
	public void writeInt(int v) throws IOException {
		_dout.writeInt(v);
	}

	@Override
	public void writeLong(long v) throws IOException {
		_dout.writeLong(v);
	}

	@Override
	public void writeFloat(float v) throws IOException {
		_dout.writeFloat(v);
	}

	@Override
	public void writeDouble(double v) throws IOException {
		_dout.writeDouble(v);
	}

	@Override
	public void writeBytes(String s) throws IOException {
		_dout.writeBytes(s);
	}

	@Override
	public void writeChars(String s) throws IOException {
		_dout.writeChars(s);
	}

	@Override
	public void writeUTF(final String str) throws IOException {
		_dout.writeUTF(str);
	}

	public int size() {
		return _bout.size();
	}

	/**
	 * Returns the live buffer; only getOffset to getOffset plus getLength holds data.
	 */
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

	public ByteBuffer toByteBuffer() {
		return _bout.toByteBuffer();
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		_bout.writeTo(out);
	}

	public void copyTo(byte[] bytes, int offset) {
		_bout.copyTo(bytes, offset);
	}

	/**
	 * Keeps the buffer for reuse; earlier getBuffer results may be overwritten.
	 */
	public void reset() {
		_bout.reset();
	}
}
