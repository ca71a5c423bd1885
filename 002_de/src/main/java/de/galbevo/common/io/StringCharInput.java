/*
 * Serves a String as CharInput, copying successive slices of it into the caller's buffer, with
 * _offset marking the next char to hand out.
 */
package de.galbevo.common.io;

import java.io.IOException;

public class StringCharInput extends CharInput
{
	private final String _source;
	private int _offset;

	public StringCharInput(final String source)
	{
		_source = source;
		_offset = 0;
		try
		{
			init();
		}
		catch (final IOException e)
		{
			assert false:e;
		}
	}

	public StringCharInput(final String source, final int line, final int column)
	{
		super(line, column);
		_source = source;
		try
		{
			init();
		}
		catch (final IOException e)
		{
			assert false:e;
		}
	}

	@Override
	protected char[] initBuffer()
	{
		// The buffer is the source length capped at 1024, so an empty source yields a zero-length
		// buffer.
		if (_source.length() < 1024)
		{
			return new char[_source.length()];
		}
		else
		{
			return new char[1024];
		}
	}

	@Override
	public final int read(final char[] cbuf, final int off, int len)
	{
		if (_offset >= _source.length())
		{
			return -1;
		}

		final int start = _offset;
		_offset += len;

		// Clamps the last slice: with a source of length 10, _offset 8 and len 5, _offset becomes
		// 10 and 2 chars are returned.
		if (_offset > _source.length())
		{
			_offset = _source.length();
			len = _offset - start;
		}

		_source.getChars(start, _offset, cbuf, off);

		return len;
	}
}
