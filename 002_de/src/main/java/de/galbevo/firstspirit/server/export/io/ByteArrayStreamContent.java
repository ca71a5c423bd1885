package de.galbevo.firstspirit.server.export.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Wraps a given byte array.<br>
 * Can be read as often (getLength(), getInputStream()) as wanted.
 */
public class ByteArrayStreamContent implements StreamContent
{
	private final byte[] _bytes;

	/**
	 * Creates a new StreamContent
	 *
	 * @param bytes bytes for the stream
	 */
	public ByteArrayStreamContent(byte[] bytes)
	{
		_bytes = bytes;
	}

	/**
	 * Creates a new StreamContent out of a given string value.<br>
	 * The string will be transformed into a byte array using UTF-8 encoding.
	 *
	 * @param string string for the stream
	 */
	public ByteArrayStreamContent(String string)
	{
		try
		{
			// A missing UTF-8 charset is reported as an argument error; the JVM always provides
			// UTF-8, so this is not expected to throw.
			_bytes = string.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException("UnsupportedEncoding: UTF-8", e);
		}
	}

	public byte[] getBytes()
	{
		// Returns the stored array itself, so changes to it also change later streams and lengths.
		return _bytes;
	}

	@Override
	public long getLength()
	{
		return _bytes.length;
	}

	@Override
	public InputStream getInputStream()
	{
		// Each call returns a fresh stream starting at offset zero, which is why this content can
		// be read any number of times.
		return new ByteArrayInputStream(_bytes);
	}
}
