package de.galbevo.firstspirit.nio;

import de.galbevo.common.io.IoUtil;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Wraps a SocketChannel for a IOContext. Is used to forward part of the I/O to other underlying I/O handling e.g. encryption.
 */
public abstract class ChannelIO implements Closeable
{
	// the context of this socketIO
	private final IOContext _context;

	/**
	 * Creates a Generic socketIO on selected context. Provides flexibility of the underlying I/O methods.
	 * The following methods can be overwritten:<ul>
	 * <li>read(ByteBuffer) - Reads incoming bytes to buffer</li>
	 * <li>write(ByteBuffer) - Writes bytes from buffer</li>
	 * <li>isWritable() - Default true</li>
	 * <li>hasRemainingRead() - Reports pulled buffered data from channel</li>
	 * <li>hasRemainingWrite() - Reports pushed buffered data to channel</li></ul>
	 *
	 * @param context context to read/write from
	 */
	protected ChannelIO(final IOContext context) {
		// The socket channel is fetched from the context on each call rather than cached here.
		this._context = context;
	}

	public IOContext getContext() {
		return this._context;
	}

	public final SocketChannel getChannel() {
		// Final, so every subclass reads and writes through the context's channel.
		return this._context.getSocketChannel();
	}

	public abstract int read(final ByteBuffer dst) throws IOException;

	public abstract int write(final ByteBuffer src) throws IOException;

	/**
	 * These defaults describe an unbuffered channel. A subclass that buffers data must override
	 * the hasRemaining methods so that pending bytes are still reported.
	 */
	public boolean isWritable() {
		return true;
	}

	public boolean hasRemainingRead() {
		return false;
	}

	public boolean hasRemainingWrite() {
		return false;
	}

	public boolean isConnected() {
		return this._context.getSocketChannel().isConnected();
	}

	/**
	 * Closes the socket channel within a safe mode.
	 */
	@Override
	public void close() throws IOException {
		IoUtil.safeClose(this._context.getSocketChannel());
	}
}
