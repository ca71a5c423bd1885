package de.galbevo.common.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Limit input of another input stream
 *
 * The maximum value can be set via {@code setMaxSize(long)} method.
 *
 */
public class SizeLimitedInputStream extends InputStream
{
	private final InputStream _stream;
	/**
	 * Current maximum size of this stream in bytes
	 */
	private long _maxSize;
	/**
	 * The number of bytes read since the creation of this object or the last resetCount.
	 */
	private long _numberOfBytesRead;

	/**
	 * remaining number of bytes that can be read before mark becomes invalid.
	 */
	private long _markReadLimit;

	/**
	 * Number of bytes that are read since the last mark.
	 */
	private long _resetCount;

	/**
	 * Constructor
	 *
	 * @param stream  The stream to be limited/watched
	 * @param maxSize Maximum size in bytes
	 */
	public SizeLimitedInputStream(final InputStream stream, final long maxSize)
	{
		_stream = stream;
		_maxSize = maxSize;
	}

	@Override
	public int read() throws IOException
	{
		checkMaxSizeReached();
		final int readByte = _stream.read();
		// Counted even when read returns -1 at end of stream.
		_numberOfBytesRead++;

		if (_markReadLimit > 0)
		{
			// Reading past the mark limit drops the mark bookkeeping, so a later reset no longer
			// takes these bytes off the count.
			if (_markReadLimit == 1)
			{
				_markReadLimit = 0;
				_resetCount = 0;
			}
			else
			{
				_markReadLimit--;
				_resetCount++;
			}
		}
		return readByte;
	}

	@Override
	public int read(final byte[] b) throws IOException
	{
		checkMaxSizeReached();
		final int readBytes = _stream.read(b);
		// A -1 end-of-stream result is added as-is and lowers the count by one.
		_numberOfBytesRead += readBytes;

		if (_markReadLimit > 0)
		{
			if (readBytes > _markReadLimit)
			{
				_markReadLimit = 0;
				_resetCount = 0;
			}
			else
			{
				_markReadLimit -= readBytes;
				_resetCount += readBytes;
			}
		}
		return readBytes;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException
	{
		checkMaxSizeReached();
		final int readBytes = _stream.read(b, off, len);
		_numberOfBytesRead += readBytes;

		if (_markReadLimit > 0)
		{
			if (readBytes > _markReadLimit)
			{
				_markReadLimit = 0;
				_resetCount = 0;
			}
			else
			{
				_markReadLimit -= readBytes;
				_resetCount += readBytes;
			}
		}
		return readBytes;
	}

	@Override
	public long skip(final long n) throws IOException
	{
		// Skipped bytes bypass the limit and the count.
		return _stream.skip(n);
	}

	@Override
	public int available() throws IOException
	{
		return _stream.available();
	}

	@Override
	public void close() throws IOException
	{
		_stream.close();
	}

	@Override
	public synchronized void mark(final int readlimit)
	{
		// Mark tracking runs only when the wrapped stream supports it; the mark call is passed on
		// either way.
		if (markSupported())
		{
			_markReadLimit = readlimit;
		}
		_stream.mark(readlimit);
	}

	@Override
	public synchronized void reset() throws IOException
	{
		_markReadLimit = 0;
		// Bytes read since the mark are taken back off the count, since they will be read again
		// after reset.
		_numberOfBytesRead -= _resetCount;
		_resetCount = 0;
		_stream.reset();
	}

	@Override
	public boolean markSupported()
	{
		return _stream.markSupported();
	}

	/**
	 * Set the maximum size that the stream allows to be read
	 *
	 * @param maxSize maximum size in bytes
	 */
	public void setMaxSize(final long maxSize)
	{
		_maxSize = maxSize;
	}

	/**
	 * Reset the count of read elements to 0.
	 */
	public void resetCount()
	{
		_numberOfBytesRead = 0;
	}

	private void checkMaxSizeReached() throws IOException
	{
		// Checked before reading: a read is refused once the count reaches the maximum, but one
		// bulk read may go past it.
		if (_numberOfBytesRead >= _maxSize)
		{
			throw new IOException("Stream has exceeded maximum length of " + _maxSize + " bytes");
		}
	}
}
