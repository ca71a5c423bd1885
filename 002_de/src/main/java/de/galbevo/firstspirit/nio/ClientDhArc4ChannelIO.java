package de.galbevo.firstspirit.nio;

import de.galbevo.common.crypto.Arcfour;
import de.galbevo.common.crypto.CryptoUtilities;
import de.galbevo.common.crypto.DiffieHellman;
import de.galbevo.common.crypto.HMAC;
import de.galbevo.common.io.ByteArrayBuffer;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.server.io.FSProtocol;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Client side of the Diffie-Hellman / RC4 channel. Sends the magic byte, reads the server's DH parameters,
 * public key and nonce, answers with its own public key and nonce and then sets up the {@link Arcfour} streams.
 */
public class ClientDhArc4ChannelIO extends AbstractDhArc4ChannelIO
{
	private static final int NEED_WRITE_1 = 1;
	private static final int NEED_READ_1 = 2;
	private static final int NEED_READ_2 = 3;
	private static final int NEED_WRITE_2 = 4;
	private static final int HANDSHAKE_FINISHED = 5;

	private volatile int _handshakeState;
	private long _handshakeTimeout;
	private DiffieHellman _dh;
	private BigInteger _serverPublicKey;
	private byte[] _clientNonce;
	private byte[] _serverNonce;

	/**
	 * Creates a client channel IO on selected context.
	 *
	 * @param context IOContext to read/write from
	 */
	public ClientDhArc4ChannelIO(final IOContext context) {
		super(context);
		// first read is the 4 byte length of the server message
		this._readBuffer = ByteBuffer.allocate(4);
		this._handshakeState = NEED_WRITE_1;
		this._handshakeTimeout = System.currentTimeMillis() + 15000L;
	}

	@Override
	protected boolean isHandshaking() {
		return this._handshakeState != HANDSHAKE_FINISHED;
	}

	@Override
	protected boolean handshakeNeedsRead() {
		return this._handshakeState == NEED_READ_1 || this._handshakeState == NEED_READ_2;
	}

	@Override
	protected boolean handshakeNeedsWrite() {
		return this._handshakeState == NEED_WRITE_1 || this._handshakeState == NEED_WRITE_2;
	}

	@Override
	protected void doHandshakeRead() throws IOException {
		if (System.currentTimeMillis() > this._handshakeTimeout) {
			throw new IOException("Handshake timeout (" + this._readBuffer.limit() + " bytes expected, " + this._readBuffer.position() + " bytes read)!");
		}
		switch (this._handshakeState) {
			case NEED_WRITE_1:
				getContext().selectWrite();
				break;
			case NEED_READ_1:
				getChannel().read(this._readBuffer);
				// check, if all length bytes have been read yet
				if (!this._readBuffer.hasRemaining()) {
					this._readBuffer.flip();
					final int dataSize = IOUtil.readInt(this._readBuffer);
					// replace read buffer with new one with desired capacity
					this._readBuffer = ByteBuffer.allocate(dataSize);
					this._handshakeState = NEED_READ_2;
					// continue with another read
					getContext().selectRead();
				}
				break;
			case NEED_READ_2:
				getChannel().read(this._readBuffer);
				// check, if the whole server message has been read yet
				if (!this._readBuffer.hasRemaining()) {
					this._readBuffer.flip();
					try {
						// Read binary dh message : p, g, serverPublicKey, server nonce
						final Object[] objects = IOUtil.readObjects(getContext().getClassLoader(), this._readBuffer, FSProtocol.COMPRESSION_NONE, HANDSHAKE_FILTER);
						this._dh = new DiffieHellman((BigInteger)objects[0], (BigInteger)objects[1]);
						this._serverPublicKey = (BigInteger)objects[2];
						this._serverNonce = (byte[])objects[3];
						this._clientNonce =  CryptoUtilities.longToBytes(CryptoUtilities.bytesToLong(this._serverNonce) + 1);
					} catch (ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
					// replace read buffer with new one with desired capacity
					this._readBuffer = ByteBuffer.allocate(BUFFER_SIZE);
					this._readBuffer.flip();
					this._handshakeState = NEED_WRITE_2;
					// continue with another write
					getContext().selectWrite();
				}
				break;
			case NEED_WRITE_2:
				getContext().selectWrite();
				break;
			default:
				break;
		}
	}

	@Override
	protected void doHandshakeWrite() throws IOException {
		if (System.currentTimeMillis() > this._handshakeTimeout) {
			throw new IOException("Handshake timeout (" + this._writeBuffer.remaining() + " unwritten bytes)!");
		}
		switch (this._handshakeState) {
			case NEED_WRITE_1:
				if (!this._writeBuffer.hasRemaining()) {
					// put magic byte
					this._writeBuffer.add(ByteBuffer.wrap(new byte[] { MAGIC_BYTE }));				
				} 
				// start write cycle, possibly more
				this._writeBuffer.write(getChannel());
				if (!this._writeBuffer.hasRemaining()) {
					this._handshakeState = NEED_READ_1;
					// continue with another read
					getContext().selectRead();
				}
				break;
			case NEED_READ_1:
				getContext().selectRead();
				break;
			case NEED_READ_2:
				getContext().selectRead();
				break;
			case NEED_WRITE_2:
				if (!this._writeBuffer.hasRemaining()) {
					// put client public key, client nonce
					final ByteArrayBuffer byteBuffer = IOUtil.toByteArray(this._dh.getPublicKey(), this._clientNonce);
					final ByteBuffer write = ByteBuffer.allocate(byteBuffer.getLength() + 4);
					IOUtil.writeInt(byteBuffer.getLength(), write);
					write.put(byteBuffer.toByteBuffer());
					// add dh message to buffer
					write.flip();
					this._writeBuffer.add(write);
				}
				// start write 2 cycle, possibly more
				this._writeBuffer.write(getChannel());

				if (!this._writeBuffer.hasRemaining()) {
					// Setup data encryption methods
					final HMAC hmac = HMAC.getHmacSHA(this._dh.getSecretKey(this._serverPublicKey).toByteArray());
					this._readRc4 = new Arcfour(hmac.doFinal(this._serverNonce), true);
					hmac.reset();
					this._writeRc4 = new Arcfour(hmac.doFinal(this._clientNonce), true);

					// null all unneeded buffers/objects
					this._dh = null;
					this._serverPublicKey = null;
					this._serverNonce = null;
					this._clientNonce = null;

					this._handshakeState = HANDSHAKE_FINISHED;
				}
				break;
			default:
				break;
		}
	}
}
