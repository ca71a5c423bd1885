/*
 * Holds one protocol message of header, ids and body, and moves it through a channel in steps that
 * may each transfer only part of it. Reading fills a fixed-length header buffer, then a buffer of
 * the header's body length that yields the ids and stays as the raw body until initBody decodes
 * it. Writing serializes header, ids and object body into one buffer that is drained over repeated
 * calls, and both directions share _buffer.
 */
package de.galbevo.firstspirit.nio;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.nio.ServerChannel;
import de.galbevo.firstspirit.io.IOUtil;
import de.galbevo.firstspirit.server.io.FSMessageHeader;
import de.galbevo.firstspirit.server.io.FSMessageIds;
import de.galbevo.firstspirit.server.io.FSMessageUtil;
import de.galbevo.firstspirit.server.io.GatheringBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.Arrays;

/**
 * Container class for serialization of messages.
 */

public class FSMessage
{
	private static final Class<?> LOGGER = FSMessage.class;
	
	private FSMessageHeader _header;
	private FSMessageIds _ids;

	/**
	 * Either null, a raw ByteBuffer after reading, or an Object[] after initBody or setBody;
	 * getBody and writing accept only the array.
	 */
	private Object _body;

	private ByteBuffer _buffer;
	private int _readBytes;

	private FSMessage()
	{
		_header = null;
		_ids = null;
		_body = null;
		_buffer = null;
		_readBytes = 0;
	}

	public FSMessageHeader getHeader()
	{
		return _header;
	}

	public FSMessage setHeader(byte priority, byte messageType, byte compression)
	{
		_header = new FSMessageHeader(priority, messageType, compression);
		return this;
	}
	
	public FSMessageIds getIds()
	{
		return _ids;
	}

	public FSMessage setIds(FSMessageIds ids)
	{
		_ids = ids;
		return this;
	}

	public FSMessage setIds(long channelId, long requestId)
	{
		_ids = new FSMessageIds(channelId, requestId);
		return this;
	}

	/**
	 * Initializes the body object if it is an input ByteBuffer.
	 * 
	 * @param classLoader
	 *            a ClassLoader for deserialization
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws ClassNotFoundException
	 *             if the Class specified in the byte-buffer does not exist
	 */
	public void initBody(ClassLoader classLoader) throws IOException, ClassNotFoundException
	{
		if (_body instanceof ByteBuffer)
		{
			final ByteBuffer buffer = (ByteBuffer) _body;
			// 5 * 1024 * 1024 = 5,242,880 bytes; larger bodies are logged only when debug logging
			// is on.
			if (buffer.remaining() > 5 * 1024 * 1024 && Logging.isDebugEnabled(LOGGER))
			{
				Logging.logDebug("Large body size " + _ids + " - " + de.galbevo.firstspirit.common.StringUtil
						.getHumanReadableSize(buffer.remaining(), StringUtil.SizeUnit.DYNAMIC, true), LOGGER);
			}
			// Replaces the raw buffer with the decoded objects using the header's compression, so
			// a second call does nothing because the body is no longer a ByteBuffer.
			_body = IOUtil.readObjects(classLoader, buffer, _header.getCompression());
		}
	}

	public Object[] getBody()
	{
		if (_body instanceof Object[])
		{
			return (Object[]) _body;
		}
		// Reached before initBody has decoded a received body, or when no body is set.
		throw new IllegalStateException("Body not initialized: " + _body);
	}
	
	public FSMessage setBody(Object... objects) throws IOException
	{
		_body = objects;
		return this;
	}
	
	@Override
	public String toString()
	{
		if (_body instanceof Object[])
			return getClass().getSimpleName() + '{' + _header + ',' + _ids + ",body=" + Arrays.toString((Object[]) _body) + '}';
		else
			return getClass().getSimpleName() + '{' + _header + ',' + _ids + ",body=" + _body + '}';
	}

	/* static */

	public static FSMessage create()
	{
		return new FSMessage();
	}

	/* read */

	public boolean read(ChannelIO channelIO) throws IOException, ClassNotFoundException
	{
		prepareReadBuffer();
		// No buffer after preparing means header and ids are both parsed, so the message is
		// already fully read.
		if (_buffer == null)
		{
			return true;
		}
		
		final int i = channelIO.read(_buffer);
		if (i == -1)
		{
			throw new ClosedChannelException();
		}
		
		_readBytes += i;
		processReadBuffer();

		// True only once the ids stage has finished; a header that just completed leaves a new
		// body buffer in place.
		return _buffer == null;
	}
	
	public boolean read(GatheringBuffer writeBuffer, ServerChannel channel) throws IOException, ClassNotFoundException
	{
		prepareReadBuffer();
		if (_buffer == null)
		{
			if (writeBuffer.hasRemaining())
			{
				final ByteBuffer buffer = writeBuffer.compact();
				channel.write(buffer);
				// Clear only after every compacted byte went out; otherwise the rest stays queued
				// for the next call.
				if (!buffer.hasRemaining())
				{
					writeBuffer.clear();
				}
			}
			return true;
		}
		
		final int i;
		// Bytes already pending in the channel are read first; only when none wait and output is
		// queued are both combined, taking element 1 as the read count.
		if (channel.hasRemainingRead())
		{
			i = channel.read(_buffer);
		}
		else if (writeBuffer.hasRemaining())
		{
			final ByteBuffer buffer = writeBuffer.compact();
			i = channel.writeAndRead(buffer, _buffer)[1];
			if (!buffer.hasRemaining())
			{
				writeBuffer.clear();
			}
		}
		else
		{
			i = channel.read(_buffer);
		}
		
		_readBytes += i;
		processReadBuffer();

		return _buffer == null;
	}

	/**
	 * @return the number of bytes read so far
	 */
	public int getReadBytes()
	{
		return _readBytes;
	}

	/* write */
	
	public boolean write(ChannelIO channelIO) throws IOException
	{
		prepareWriteBuffer();
		assert _buffer != null;
		final int i = channelIO.write(_buffer);
		if(i == -1)
		{
			throw new ClosedChannelException();
		}
		
		// While bytes remain the same buffer is kept, so the next call resumes where this one
		// stopped.
		if (!_buffer.hasRemaining())
		{
			_buffer = null;
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isComplete()
	{
		return _header != null && _ids != null && _body != null;
	}

	/* buffer access */
	
	/**
	 * Allocates the read buffer.
	 */
	void prepareReadBuffer()
	{
		if (_buffer == null)
		{
			// Stage order is header, then body; with both set nothing is allocated, which callers
			// read as done, and a partly filled buffer is left alone.
			if (_header == null)
			{
				_buffer = ByteBuffer.allocate(FSMessageHeader.LENGTH);
			}
			else if (_ids == null)
			{
				_buffer = ByteBuffer.allocate(_header.getBodyLength());
			}
		}
	}

	/**
	 * Processes the read buffer once it is filled.
	 */
	void processReadBuffer() throws IOException, ClassNotFoundException
	{
		if (_buffer != null && !_buffer.hasRemaining())
		{
			// Does nothing until the current buffer is full, so a header arriving in two chunks is
			// parsed only after the second.
			if (_header == null)
			{
				_buffer.flip();
				_header = new FSMessageHeader(_buffer);
				_buffer = null;
				prepareReadBuffer();
			}
			else if (_ids == null)
			{
				_buffer.flip();
				_ids = new FSMessageIds(_buffer);
				_body = _buffer;
				_buffer = null;
			}
		}
	}

	/**
	 * Creates the write buffer.
	 */
	void prepareWriteBuffer() throws IOException
	{
		if (!isComplete())
		{
			throw new IllegalStateException("Incomplete message: " + _header + ' ' + _ids + ' ' + _body);
		}
		if (!(_body instanceof Object[]))
		{
			throw new IllegalStateException("Body not initialized: " + _body);
		}
		if (_buffer == null)
		{
			_buffer = FSMessageUtil.toByteBuffer(_header, _ids, false, (Object[]) _body);
			if (_buffer.remaining() > 5 * 1024 * 1024 && Logging.isDebugEnabled(LOGGER))
			{
				Logging.logDebug("Large body size " + _ids + " - " + de.galbevo.firstspirit.common.StringUtil
						.getHumanReadableSize(_buffer.remaining(), StringUtil.SizeUnit.DYNAMIC, true), LOGGER);
			}
		}
	}
	
	/**
	 * @return Returns a new ByteBuffer instance for writing
	 */
	public ByteBuffer toByteBuffer() throws IOException
	{
		prepareWriteBuffer();
		ByteBuffer result = _buffer;
		// Clearing the field hands ownership to the caller and makes a later write serialize
		// afresh.
		_buffer = null; // release
		return result;
	}
}
