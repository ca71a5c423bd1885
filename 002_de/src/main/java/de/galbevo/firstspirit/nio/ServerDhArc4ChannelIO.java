/*
 * Runs the server side of a handshake that sets up two ARC4 stream ciphers from a Diffie-Hellman
 * key agreement. A state field moves through four steps: read one init byte; write the prime,
 * base, public key and a server nonce behind a 4-byte length; read the client's 4-byte length;
 * then read that many bytes holding the client's public key and nonce. Each handshake method acts
 * only in its own states and otherwise re-registers interest in the other direction. The read and
 * write ciphers are keyed with an HMAC of the shared secret over the client and server nonce.
 */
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
import java.util.concurrent.atomic.AtomicLong;

/**
 * Represents a DH ARC4 encrypted ChannelIO server side handshake.
 */
public class ServerDhArc4ChannelIO extends AbstractDhArc4ChannelIO
{
	private static final int NEED_READ_1 = 1;
	private static final int NEED_WRITE = 2;
	private static final int NEED_READ_2 = 3;
	private static final int NEED_READ_3 = 4;
	private static final int HANDSHAKE_FINISHED = 5;

	private static final DiffieHellman DH = new DiffieHellman();
	/**
	 * Shared by all connections; getAndAdd(2) moves it by two per handshake, so concurrent
	 * handshakes draw different values.
	 */
	private static final AtomicLong NONCE = new AtomicLong(Math.abs(~System.currentTimeMillis() ^ CryptoUtilities.getSecureRandom().nextInt()));
	
	/**
	 * Volatile so isHandshaking and the need checks see the latest step.
	 */
	private volatile int _handshakeState;
	/**
	 * Set when the server message is built and needed again to key the write cipher in
	 * NEED_READ_3.
	 */
	private byte[] _serverNonce;
	
	public ServerDhArc4ChannelIO(IOContext context)
	{
		super(context);
		
		// Holds only the single init byte.
		_readBuffer = ByteBuffer.allocate(1);
		_handshakeState = NEED_READ_1;
	}

	protected boolean isHandshaking()
	{
		return _handshakeState != HANDSHAKE_FINISHED;
	}

	protected boolean handshakeNeedsRead()
	{
		return _handshakeState == NEED_READ_1 || _handshakeState == NEED_READ_2 || _handshakeState == NEED_READ_3;
	}

	protected boolean handshakeNeedsWrite()
	{
		return _handshakeState == NEED_WRITE;
	}

	protected void doHandshakeRead() throws IOException
	{
		switch (_handshakeState)
		{
			case NEED_READ_1:
				getChannel().read(_readBuffer);
				// Reads may be partial, so the state advances only once the buffer is full.
				if (!_readBuffer.hasRemaining())
				{
					final byte initByte = _readBuffer.get(0);
					if (initByte != 66)
					{
						throw new IllegalArgumentException("Wrong handshake init byte: " + initByte);
					}

					// Sized for the client's length prefix that NEED_READ_2 reads after the write.
					_readBuffer = ByteBuffer.allocate(4);
					_handshakeState = NEED_WRITE;
					getContext().selectWrite();
				}
				break;
			case NEED_WRITE:
				getContext().selectWrite();
				break;
			case NEED_READ_2:
				getChannel().read(_readBuffer);
				if (!_readBuffer.hasRemaining())
				{
					_readBuffer.flip();
					final int length = IOUtil.readInt(_readBuffer);
					// Accepts 1 to 16384 bytes, so 16384 passes and 0 or 16385 throws.
					if (length <= 0 || length > (1 << 14))
					{
						throw new IllegalArgumentException("Wrong handshake length: " + length);
					}
					_readBuffer = ByteBuffer.allocate(length);
					_handshakeState = NEED_READ_3;
					getContext().selectRead();
				}
				break;
			case NEED_READ_3:
				getChannel().read(_readBuffer);
				if (!_readBuffer.hasRemaining())
				{
					try
					{
						_readBuffer.flip();
						final Object[] objects = IOUtil.readObjects(getContext().getClassLoader(), _readBuffer, FSProtocol.COMPRESSION_NONE, HANDSHAKE_FILTER);
						
						final BigInteger clientPublicKey = (BigInteger) objects[0];
						final byte[] clientNonce = (byte[]) objects[1];

						// derive the stream keys from the shared secret
						HMAC hmac = HMAC.getHmacSHA(DH.getSecretKey(clientPublicKey).toByteArray());
						_readRc4 = new Arcfour(hmac.doFinal(clientNonce), true);
						
						// Reset so the second digest does not include the client nonce.
						hmac.reset();
						_writeRc4 = new Arcfour(hmac.doFinal(_serverNonce), true);
						_serverNonce = null;
						
						// handshake finished
						_readBuffer = ByteBuffer.allocate(1 << 14);
						// Flip leaves position and limit at 0, so the buffer starts empty.
						_readBuffer.flip(); // init for reading
						_handshakeState = HANDSHAKE_FINISHED;
					}
					catch (Exception e)
					{
						// Wraps any failure, including a bad cast of the received objects.
						throw new IllegalStateException("Handshake error - " + e, e);
					}
				}
				break;
		}
	}
	
	protected void doHandshakeWrite() throws IOException
	{
		switch (_handshakeState)
		{
			case NEED_READ_1:
				getContext().selectRead();
				break;
			case NEED_WRITE:
				// The message is built only when nothing is pending; later calls just keep
				// flushing it.
				if (!_writeBuffer.hasRemaining())
				{
					_serverNonce = CryptoUtilities.longToBytes(NONCE.getAndAdd(2));
					final ByteArrayBuffer bytes = IOUtil.toByteArray(DH.getPrime(), DH.getBase(), DH.getPublicKey(), _serverNonce);
					
					// A 300-byte payload gives a 304-byte buffer.
					final ByteBuffer buffer = ByteBuffer.allocate(4 + bytes.getLength());
					IOUtil.writeInt(bytes.getLength(), buffer);
					buffer.put(bytes.toByteBuffer());
					buffer.flip();
					_writeBuffer.add(buffer);
				}
				_writeBuffer.write(getChannel());
				
				if (!_writeBuffer.hasRemaining())
				{
					// handshake next step
					_handshakeState = NEED_READ_2;
					getContext().selectRead();
				}
				break;
			case NEED_READ_2:
				getContext().selectRead();
				break;
			case NEED_READ_3:
				getContext().selectRead();
				break;
		}
	}
}
