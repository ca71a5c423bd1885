/*
 * Encrypts and decrypts channel traffic with an SSLEngine created in server or client mode.
 * Incoming bytes collect in _inNet, are unwrapped into _inApp and copied to the caller; outgoing
 * data is wrapped one packet-sized record at a time, queued in _outNet and flushed. Handshake
 * steps run on both paths: each takes the steps it can and otherwise asks the context to select
 * the other interest, while delegated tasks run through the context with _taskRunning set.
 * updateState records the handshake status the other methods branch on.
 */
package de.galbevo.firstspirit.nio;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.server.io.FSProtocol;
import de.galbevo.firstspirit.server.io.GatheringBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLSession;

/**
 * Represents an SSL encrypted ChannelIO instance.
 */
public class SSLChannelIO extends ChannelIO
{
	private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);
	private static final Class<?> LOGGER = SSLChannelIO.class;

	private final SSLEngine _engine;
	private final int _packetBufferSize;
	private final boolean _server;

	private final ByteBuffer _inNet;
	private final ByteBuffer _inApp;
	
	private final GatheringBuffer _outNet;
	private final AtomicBoolean _taskRunning;

	private boolean _shutdown;
	private boolean _closed;

	/**
	 * Status of the last unwrap; an underflow means _inNet holds only part of a record.
	 */
	private Status _readState;
	/**
	 * Starts null, which isHandshaking treats as handshaking until the first engine call reports
	 * otherwise.
	 */
	private HandshakeStatus _handshakeState;
	
	public SSLChannelIO(IOContext context, boolean server)
	{
		super(context);

		_server = server;
		if (_server)
		{
			_engine = IOUtil.getServerSSLEngine(context);
		}
		else
		{
			_engine = IOUtil.getClientSSLEngine(context);
		}

		final SSLSession session = _engine.getSession();
		final int applicationBufferSize = session.getApplicationBufferSize();
		_packetBufferSize = session.getPacketBufferSize();

		_inNet = ByteBuffer.allocate(_packetBufferSize);
		_inApp = ByteBuffer.allocate(applicationBufferSize);
		
		_outNet = new GatheringBuffer();
		_taskRunning = new AtomicBoolean();
	}
	
	public int read(ByteBuffer buffer) throws IOException
	{
		if (_closed)
		{
			return -1;
		}
		
		try
		{
			unwrap();
	
			// put decrypted data into buffer
			_inApp.flip();
			final int num = ByteBufferUtil.put(_inApp, buffer);
			// Leftover decrypted bytes are moved to the front and kept for the next read; an
			// emptied buffer is reset.
			if (_inApp.hasRemaining())
			{
				_inApp.compact();
			}
			else
			{
				_inApp.clear();
			}
			return num;
		}
		finally
		{
			// Asks for another read selection while data is buffered, since the socket may report
			// nothing new for bytes already received.
			if (hasRemainingRead())
			{
				getContext().selectRead();
			}
		}
	}

	/**
	 * Reads bytes from the underlying channel IO and makes data available in plain text.
	 */
	private void unwrap() throws IOException
	{
		// get data from the wire
		final int num = getChannel().read(_inNet);
		// At end of stream the engine is closed and a close_notify sent; data already in _inApp is
		// still copied out by read.
		if (num == -1)
		{
			close(true);
			return;
		}
		
		// Flipped so the engine consumes from the start; compacting afterwards keeps a partial
		// record for the next call.
		_inNet.flip();
		_readState = updateState(_engine.unwrap(_inNet, _inApp), "unwrap");
		if (_inNet.hasRemaining())
		{
			// not all data was decrypted
			_inNet.compact();
		}
		else
		{
			_inNet.clear();
		}
		
		if(SSLEngineResult.Status.CLOSED.equals(_readState))
		{
			close(true);
			return;
		}

		if (isHandshaking())
		{
			doHandshakeRead();
		}
	}
	
	public int write(ByteBuffer buffer) throws IOException
	{
		if (_closed)
		{
			return -1;
		}

		final int remaining = buffer.remaining();
		// Wraps record by record until the input is used up or the engine starts handshaking, when
		// wrapping must yield to the handshake steps.
		do
		{
			wrap(buffer);
		} while (buffer.hasRemaining() && !isHandshaking());
		_outNet.write(getChannel());
		// Counts plaintext bytes consumed, not encrypted bytes sent: 100 bytes consumed returns
		// 100 even if the flush was partial.
		return remaining - buffer.remaining();
	}
	
	/**
	 * Writes message encrypted into buffer.
	 */
	private void wrap(ByteBuffer buffer) throws IOException
	{
		// A fresh packet-sized buffer per call holds at most one record; only an OK result queues
		// it.
		final ByteBuffer outNet = ByteBuffer.allocate(_packetBufferSize);
		final Status status = updateState(_engine.wrap(buffer, outNet), "wrap");
		switch (status)
		{
			case BUFFER_OVERFLOW:
				// shouldn't happen since we allocate the max buffer size
				break;
			case BUFFER_UNDERFLOW:
				break;
			case CLOSED:
				close(false);
				return;
			case OK:
				outNet.flip();
				_outNet.add(outNet);
				break;
		}
		
		if (isHandshaking())
		{
			doHandshakeWrite();
		}
	}
	
	public boolean hasRemainingRead()
	{
		// && binds tighter than ||: true when decrypted bytes wait, or when encrypted bytes wait
		// and the last unwrap did not report that more wire data is needed.
		return _inApp.position() > 0 || _inNet.position() > 0 && !Status.BUFFER_UNDERFLOW.equals(_readState);
	}
	
	public boolean hasRemainingWrite()
	{
		return _outNet.hasRemaining() || handshakeNeedsWrite();
	}
	
	public boolean isConnected()
	{
		return !_closed;
	}
	
	public void close() throws IOException
	{
		close(true);
	}
	
	Status updateState(SSLEngineResult result, String traceMessage) throws IOException
	{
		_handshakeState = result.getHandshakeStatus();
		if (Logging.isTraceEnabled(LOGGER))
		{
			Logging.logTrace((_server ? "Server " : "Client ") + traceMessage + ", state=" + result.getStatus() + " handshake=" + _handshakeState + " consumed=" + result.bytesConsumed() + " produced=" + result.bytesProduced(), LOGGER);
		}
		if(Status.CLOSED.equals(result.getStatus()))
		{
			if(isHandshaking())
			{
				throw new IOException("SSL channel closed. Handshake failed.");
			}
			else
			{
				throw new ClosedChannelException();
			}
		}
		return result.getStatus();
	}
	
	boolean isHandshaking()
	{
		return !HandshakeStatus.NOT_HANDSHAKING.equals(_handshakeState);
	}
	
	boolean handshakeNeedsRead()
	{
		return HandshakeStatus.NEED_UNWRAP.equals(_handshakeState);
	}
	
	boolean handshakeNeedsWrite()
	{
		return HandshakeStatus.NEED_WRAP.equals(_handshakeState) || HandshakeStatus.NEED_TASK.equals(_handshakeState);
	}

	public boolean isWritable()
	{
		return !_taskRunning.get() && !handshakeNeedsRead();
	}

	/**
	 * Performs a handshake read operation.
	 */
	void doHandshakeRead() throws IOException
	{
		switch (_handshakeState)
		{
			case FINISHED:
				break;
			// Tasks and wraps are handled only on the write path, so the read path just requests
			// write selection.
			case NEED_TASK:
				if (Logging.isTraceEnabled(LOGGER))
				{
					Logging.logTrace((_server ? "Server " : "Client ") + "wrong thread, state=" + _readState + " handshake=" + _handshakeState, LOGGER);
				}
				getContext().selectWrite();
				break;
			case NEED_UNWRAP:
				// get data from the wire
				getChannel().read(_inNet);
				_inNet.flip();
				
				// Unwraps into a zero-capacity buffer since handshake records carry no application
				// data; the read count is not checked.
				_readState = updateState(_engine.unwrap(_inNet, EMPTY_BUFFER), "needUnwrap");
				ByteBufferUtil.compact(_inNet);
				if (handshakeNeedsWrite())
				{
					getContext().selectWrite();
				}
				break;
			case NEED_WRAP:
				if (Logging.isTraceEnabled(LOGGER))
				{
					Logging.logTrace((_server ? "Server " : "Client ") + "wrong thread, state=" + _readState + " handshake=" + _handshakeState, LOGGER);
				}
				getContext().selectWrite();
				break;
		}

		if (HandshakeStatus.FINISHED.equals(_handshakeState) || HandshakeStatus.NOT_HANDSHAKING.equals(_handshakeState))
		{
			getContext().selectWrite();
		}
	}

	void doHandshakeWrite() throws IOException
	{
		switch (_handshakeState)
		{
			case NEED_TASK:
				// At most one delegated task at a time; when the engine has none left its status
				// is refreshed directly.
				if (!_taskRunning.get())
				{
					final Runnable task = _engine.getDelegatedTask();
					if (task != null)
					{
						getContext().execute(new SSLTaskRunner(task), "SSLChannelIO.doHandshake", FSProtocol.EXEC_PRIORITIZED);
					}
					else
					{
						_handshakeState = _engine.getHandshakeStatus();
					}
				}
				break;
			case NEED_UNWRAP:
				if (Logging.isTraceEnabled(LOGGER))
				{
					Logging.logTrace((_server ? "Server " : "Client ") + "wrong thread, handshake=" + _handshakeState, LOGGER);
				}
				getContext().selectRead();
				break;
			case NEED_WRAP:
				if (!_outNet.hasRemaining())
				{
					final ByteBuffer buffer = ByteBuffer.allocate(_packetBufferSize);
					updateState(_engine.wrap(EMPTY_BUFFER, buffer), "needWrap");
					buffer.flip();
					_outNet.add(buffer);
				}
				_outNet.write(getChannel());
				if (handshakeNeedsRead())
				{
					getContext().selectRead();
				}
				break;
		}

		if (HandshakeStatus.FINISHED.equals(_handshakeState) || HandshakeStatus.NOT_HANDSHAKING.equals(_handshakeState))
		{
			getContext().selectRead();
		}
	}

	void close(boolean sendCloseNotify) throws IOException
	{
		// _shutdown is set before any work, so a close triggered again during this one returns at
		// once.
		if (!_closed && !_shutdown)
		{
			try
			{
				_shutdown = true;
				// Closing outbound first makes the following wrap produce the close_notify record;
				// unsent queued data is dropped.
				_engine.closeOutbound();
				_outNet.clear();
				if (sendCloseNotify)
				{
					final ByteBuffer buffer = ByteBuffer.allocate(_packetBufferSize);
					_engine.wrap(EMPTY_BUFFER, buffer);
					buffer.flip();
					_outNet.add(buffer);
					_outNet.write(getChannel());
				}
			}
			finally
			{
				try
				{
					super.close();
				}
				finally
				{
					_closed = true;
					_shutdown = false;
				}
			}
		}
	}

	/**
	 * SSL Handshake runnable.
	 */
	class SSLTaskRunner implements Runnable
	{
		private final Runnable _parent;

		SSLTaskRunner(Runnable parent)
		{
			_parent = parent;
			// Set in the constructor, on the submitting thread, so the flag is up before execute
			// can start the task.
			_taskRunning.set(true);
		}

		@Override
		public void run()
		{
			if (Logging.isTraceEnabled(LOGGER))
			{
				Logging.logTrace((_server ? "Server " : "Client ") + "starting SSL task (" + _parent + "), handshake=" + _handshakeState, LOGGER);
			}

			try
			{
				_parent.run();
			}
			finally
			{
				_taskRunning.set(false);
				if (Logging.isTraceEnabled(LOGGER))
				{
					Logging.logTrace((_server ? "Server " : "Client ") + "SSL task finished (" + _parent + "), handshake=" + _handshakeState, LOGGER);
				}
				// Runs even if the task throws; the selection interest follows the last stored
				// handshake status.
				if (handshakeNeedsRead())
				{
					getContext().selectRead();
				}
				else if (handshakeNeedsWrite())
				{
					getContext().selectWrite();
				}
			}
		}
	}
}
