/*
 * Presents a slice of a byte array, given by offset and length, as the content of a File. The
 * array reference is kept without copying, so later changes to the array show through in getBytes
 * and new streams.
 */
package de.galbevo.storage;

import de.galbevo.common.io.ByteArrayBuffer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A FileContent backed by a byte array.
 */
public class ByteArrayFileContent implements FileContent
{
	private final File _file;
	private final byte[] _bytes;
	private final int _offset;
	private final int _length;

	public ByteArrayFileContent(File file, byte[] content)
	{
		_file = file;
		_bytes = content;
		_offset = 0;
		_length = content.length;
	}

	public ByteArrayFileContent(File file, byte[] bytes, int offset)
	{
		_file = file;
		_bytes = bytes;
		_offset = offset;
		// The slice runs from offset to the array's end, so a 10-byte array at offset 4 gives
		// length 6.
		_length = bytes.length - offset;
	}

	public ByteArrayFileContent(File file, ByteArrayBuffer buffer)
	{
		_file = file;
		_bytes = buffer.getBuffer();
		_offset = buffer.getOffset();
		_length = buffer.getLength();
	}

	@Override
	public File getFile()
	{
		return _file;
	}

	@Override
	public long getLength()
	{
		return _length;
	}

	@Override
	public InputStream getInputStream()
	{
		// Each call returns a new independent stream over the same slice.
		return new ByteArrayInputStream(_bytes, _offset, _length);
	}

	public byte[] getBytes()
	{
		return _bytes;
	}

	public int getOffset()
	{
		return _offset;
	}

	@Override
	public void close()
	{
		/* empty */
	}
}
