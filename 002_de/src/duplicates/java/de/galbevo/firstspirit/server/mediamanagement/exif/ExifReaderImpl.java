package de.galbevo.firstspirit.server.mediamanagement.exif;

import de.galbevo.firstspirit.access.Connection;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * Basic implementation. The connection is expected to be an instance of a {@link de.galbevo.firstspirit.io.ServerConnection}.
 * <p/>
 * Returns {@code null} if the stream data could not be read.
 */
public class ExifReaderImpl implements ExifReader
{
	/**
	 * Any IOException, including a parse failure, becomes a null result, so callers have to check
	 * for null.
	 */
	@Override
	public ExifData readExifData(final BufferedInputStream bufferedInputStream,
															 final Connection connection)
	{
		try
		{
			return ExifUtil.readExifData(bufferedInputStream, connection);
		}
		catch (final IOException ignore)
		{
			return null;
		}
	}
}
