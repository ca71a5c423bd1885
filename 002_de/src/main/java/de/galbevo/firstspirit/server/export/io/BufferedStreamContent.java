package de.galbevo.firstspirit.server.export.io;

import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a given InputStream.<br>
 * It can only be read once but the result will be cached - as memory buffer or file buffer.<br>
 * So the content can be requested multiple times (getLength(), getInputStream()) until it will be cleared.
 */
public class BufferedStreamContent implements StreamContent
{
	/**
	 * Content up to this size stays in memory; beyond it the buffer spills to a file.
	 */
	private static final long MEMORY_BUFFER_LIMIT = 3145728L;// 3 * 1024 * 1024 bytes

	private final InputStream _inputStream;
	private final FileBufferedOutputStream _buffer;
	private boolean _initialized;

	public BufferedStreamContent(InputStream inputStream)
	{
		_inputStream = inputStream;
		_buffer = new FileBufferedOutputStream(MEMORY_BUFFER_LIMIT);
		_initialized = false;
	}

	private void init()
	{
		try
		{
			// The source is drained once; the final flag asks the copy to close the input. If
			// copying fails, _initialized stays false and a later call retries on the same source.
			IoUtil.copyStream(_inputStream, _buffer, true);
			_initialized = true;
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Error writing buffer - " + e, e);
		}
	}

	/**
	 * Resets the underlying buffer.
	 */
	public void clear()
	{
		// Does not reset _initialized, so later reads return the emptied buffer instead of reading
		// the source again.
		_buffer.reset();
	}

	public FileBufferedOutputStream getBuffer()
	{
		if (!_initialized)
		{
			init();
		}

		return _buffer;
	}

	@Override
	public long getLength()
	{
		if (!_initialized)
		{
			init();
		}

		return _buffer.getLength();
	}

	@Override
	public InputStream getInputStream()
	{
		if (!_initialized)
		{
			init();
		}

		try
		{
			return _buffer.getInputStream();
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Error reading buffer - " + e, e);
		}
	}

}
