package de.galbevo.firstspirit.server.mediamanagement.exif;

import de.galbevo.firstspirit.access.Connection;

import java.io.BufferedInputStream;

/**
 * A reader for Exif information.
 */
public interface ExifReader
{
	/**
	 * Read Exif data from the specified {@link java.io.BufferedInputStream}. The connection may be used to read additional data, e.g. vocabulary entries for large enums
	 *
	 * @param bufferedInputStream the buffered input stream which should use the Exif reader to read the data
	 * @param connection          the connection with read access
	 * @return the parsed Exif data
	 */
	ExifData readExifData(BufferedInputStream bufferedInputStream, Connection connection);
}
