/*
 * Feeds a CharInput from a Reader: each read is passed straight through, and the optional line and
 * column are handed to the superclass before init() runs.
 */
package de.galbevo.common.io;

import java.io.IOException;
import java.io.Reader;

public class ReaderCharInput extends CharInput
{
	private final Reader _reader;

	public ReaderCharInput(final Reader reader) throws IOException
	{
		_reader = reader;
		init();
	}

	public ReaderCharInput(final Reader reader, final int line, final int column) throws IOException
	{
		super(line, column);
		_reader = reader;
		init();
	}

	@Override
	public final int read(final char[] cbuf, final int off, final int len) throws IOException
	{
		return _reader.read(cbuf, off, len);
	}
}
