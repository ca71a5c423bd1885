package de.galbevo.common.io;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * A Reader to read several Readers one after another.
 *
 * Unsupported operations are:
 * <ul>
 * <li>{@link #markSupported()} == false</li>
 * <li>{@link #mark(int)} throws IOException (by inheritance)</li>
 * <li>{@link #reset()} throws IOException (by inheritance)</li>
 * </ul>
 *
 */
public class MultiReader extends Reader
{
	private static final int MAX_SKIP_BUFFER_SIZE = 4096;
	private Iterator<Reader> _readers;
	private Reader _current;

	/**
	 * Constructor.
	 *
	 * @param readers The readers to be treated as one stream.
	 */
	public MultiReader(final Reader[] readers)
	{
		this(Arrays.asList(readers));
	}

	/**
	 * Constructor.
	 *
	 * @param readers The readers to be treated as one stream.
	 */
	public MultiReader(final Collection<Reader> readers)
	{
		this(readers.iterator());
	}

	/**
	 * Constructor.
	 *
	 * @param readers The readers to be treated as one stream.
	 */
	public MultiReader(final Iterator<Reader> readers)
	{
		_readers = readers;
		_current = _readers.hasNext() ? _readers.next() : null;
	}

	@Override
	public int read(final char[] cbuf, int off, int len) throws IOException
	{
		// _readers is set to null only by close, so it works as the closed flag.
		if (_readers == null)
		{
			throw new IOException("MultiReader already closed!");
		}
		if (_current == null)
		{
			return -1;
		}
		int total = 0;
		int read;
		do
		{
			// A zero-length read on the current reader returns 0, which ends the loop below and
			// gives 0 to the caller.
			read = _current.read(cbuf, off, len);
			if (read > 0)
			{
				len -= read;
				off += read;
				total += read;
			}
			else if (read < 0)
			{
				// Each exhausted reader is closed at once, and reading moves on to the next one in
				// the same call.
				_current.close();
				_current = _readers.hasNext() ? _readers.next() : null;
			}
		} while (
				(read != 0) && // Didn't wait
				(len > 0) && // there is something to read
				(_current != null) // There is a reader at all - otherwise we should finish
				);
		// Returns -1 only when nothing was read and no reader is left; with total 0 and a reader
		// still open it returns 0.
		return (total > 0) ? total : ((_current != null) ? 0 : -1);
	}

	@Override
	public void close() throws IOException
	{
		try
		{
			// The first IOException is kept and later ones are dropped, so every remaining reader
			// still gets closed.
			IOException ioException = close(_current, null);
			while ((_readers != null) && _readers.hasNext())
			{
				ioException = close(_readers.next(), ioException);
			}
			if (ioException != null)
			{
				throw ioException;
			}
		}
		finally
		{
			// Cleared even when a close fails, so a second close does nothing and later reads
			// throw.
			_current = null;
			_readers = null;
		}
	}

	private IOException close(final Reader toClose, IOException ioException)
	{
		if (toClose != null)
		{
			try
			{
				toClose.close();
			}
			catch (IOException e)
			{
				if (ioException == null)
				{
					ioException = e;
				}
			}
		}
		return ioException;
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * MultiReader does not support mark/reset.
	 */
	@Override
	public boolean markSupported()
	{
		return false;
	}

	@Override
	public long skip(final long n) throws IOException
	{
		if (n < 0L)
		{
			throw new IllegalArgumentException("skip value is negative");
		}

		if (n == 0L)
		{
			return 0L;
		}

		if (n == 1L)
		{
			// A single char is skipped with read(), which needs no buffer.
			return read() == -1 ? 0L : 1L;
		}

		// The buffer holds at most 4096 chars, so large skips reuse it across several reads.
		return skip(n, new char[(int) Math.min(n, MAX_SKIP_BUFFER_SIZE)]);
	}

	private long skip(long toSkip, final char[] buffer) throws IOException
	{
		final int bufferLen = buffer.length;
		long skipped = 0L;

		do
		{
			final int read = read(buffer, 0, (int) Math.min(bufferLen, toSkip));
			if (read == -1)
			{
				// End of input ends the skip early. The count can then be smaller than n, and is 0
				// when already at the end.
				return skipped;
			}

			skipped += read;
			toSkip -= read;
		} while (toSkip > 0L);

		return skipped;
	}
}
