package de.galbevo.firstspirit.nio;

import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.server.io.FSProtocol;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Client channel IO, which waits for the server's magic bytes ({@link FSProtocol#MAGIC_BYTES}) before
 * passing data through unchanged.
 */
public class ClientFsChannelIO extends DirectChannelIO
{
	private volatile ByteBuffer _handshakeBytes;
	private long _handshakeTimeout;

	/**
	 * Creates a client channel IO on selected context.
	 *
	 * @param context IOContext to read/write from
	 */
	public ClientFsChannelIO(final IOContext context) {
		super(context);
		// A non-null buffer means the handshake is pending. It is sized to hold the expected magic
		// bytes.
		this._handshakeBytes = ByteBuffer.allocate(FSProtocol.MAGIC_BYTES.length);
		// The deadline is checked only in doHandshakeRead, not while writes are waiting.
		this._handshakeTimeout = System.currentTimeMillis() + 15000L;
	}

	@Override
	public int read(final ByteBuffer dst) throws IOException {
		// read magic bytes at the first time we need to read from socket
		if (isHandshaking()) {
			doHandshakeRead();
			return 0;
		}
		return super.read(dst);
	}

	@Override
	public int write(final ByteBuffer src) throws IOException {
		// wait for the magic bytes before writing to socket
		if (isHandshaking()) {
			doHandshakeWrite();
			return 0;
		}
		return super.write(src);
	}

	@Override
	public boolean hasRemainingRead() {
		// Reports pending reads during the handshake so the caller keeps reading. Afterwards it
		// returns false, whatever the superclass would report.
		return isHandshaking();
	}

	boolean isHandshaking() {
		return this._handshakeBytes != null;
	}

	void doHandshakeRead() throws IOException {
		if (System.currentTimeMillis() > this._handshakeTimeout) {
			throw new IOException("Handshake timeout (" + this._handshakeBytes.limit() + " bytes expected, " + this._handshakeBytes.position() + " bytes read)!");
		}

		// Partial reads accumulate until the buffer is full.
		getChannel().read(this._handshakeBytes);

		if (!this._handshakeBytes.hasRemaining()) {
			// Only indexes 0 and 1 are compared.
			if (this._handshakeBytes.get(0) != FSProtocol.MAGIC_BYTES[0] || this._handshakeBytes.get(1) != FSProtocol.MAGIC_BYTES[1]) {
				throw new IOException("Handshake failed, wrong magic bytes (" + IOUtil.toString(this._handshakeBytes) + ')');
			}
			// successfully done, reset member
			this._handshakeBytes = null;
		}
	}

	void doHandshakeWrite() throws IOException {
		// Writes wait for the magic bytes, so interest is switched to reading and write returns 0
		// until the handshake is done.
		getContext().selectRead();
	}
}
