package de.galbevo.firstspirit.server.mediamanagement.exif;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.function.BinaryFunction;
import de.galbevo.firstspirit.access.Connection;

import java.io.BufferedInputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Read interface for the Exif data.
 */
public interface ExifData
{
	/**
	 * A generator which can be used to create {@link ExifData} from a specified {@link java.io.BufferedInputStream}.
	 *
	 */
	BinaryFunction<ExifData, BufferedInputStream, Connection> GENERATOR = new BinaryFunction<ExifData, BufferedInputStream, Connection>()
	{
		// Delegates to whatever ExifReader the FactoryRegistry supplies, so the result carries
		// that reader's contract; with ExifReaderImpl an unreadable stream yields null rather than
		// an exception.
		@Override
		public ExifData invoke(final BufferedInputStream bufferedInputStream,
													 final Connection connection)
		{
			// The reader is looked up on every call rather than cached, so a factory registered
			// later is still picked up.
			final ExifReader exifReader = FactoryRegistry.getFactory(ExifReader.class);
			final ExifData exifData = exifReader.readExifData(bufferedInputStream, connection);
			return exifData;
		}
	};

	/**
	 * Return the {@link ExifValue} for the specified Exif tag type. If the type is not present {@link de.galbevo.firstspirit.server.mediamanagement.exif.ExifValueNotFoundException} is thrown.
	 * The specified type has the form like e.g. {@code 0x0002}
	 *
	 * @param tagTypeHex the tag type hexadecimal
	 * @return the Exif value for the tag type, not null
	 * @throws de.galbevo.firstspirit.server.mediamanagement.exif.ExifValueNotFoundException if not found
	 */
	ExifValue getValue(String tagTypeHex);

	/**
	 * Return the {@link ExifValue} for the specified Exif tag type. If the type is not present {@link de.galbevo.firstspirit.server.mediamanagement.exif.ExifValueNotFoundException} is thrown.
	 *
	 * @param tagType the tag type
	 * @return the Exif value for the tag type, not null
	 * @throws de.galbevo.firstspirit.server.mediamanagement.exif.ExifValueNotFoundException if not found
	 */
	ExifValue getValue(int tagType);

	/**
	 * Return the {@link ExifTag} name for the specified Exif tag type. If the type is not present {@link de.galbevo.firstspirit.server.mediamanagement.exif.ExifValueNotFoundException} is thrown.
	 * The specified type has the form like e.g. {@code 0x0002}
	 *
	 * @param tagTypeHex the tag type hexadecimal, not null
	 * @return the Exif tag for the tag type, not null
	 * @throws de.galbevo.firstspirit.server.mediamanagement.exif.ExifValueNotFoundException if not found
	 */
	ExifTag getTagName(String tagTypeHex);

	/**
	 * Returns an entry set with the hexadecimal tag type by entry key and the {@link ExifValue} by entry value.
	 *
	 * @return the entry set
	 */
	Set<Map.Entry<String, ExifValue>> entrySet();

	/**
	 * Returns true if this map contains a exif value mapping.
	 *
	 * @param identifier the identifier for the Exif value
	 * @return true if this map contains a exif value mapping for the given {@code identifier}
	 */
	boolean containsKey(String identifier);

	/**
	 * Returns true if this map maps some keys to the specified value.
	 *
	 * @param value the {@link ExifValue} to check
	 * @return true if this map maps some keys to the specified value
	 */
	boolean containsValue(ExifValue value);

	/**
	 * Returns a collection of present not-null {@link ExifValue} instances
	 *
	 * @return a collection of present not-null {@link ExifValue} instances
	 */
	Collection<ExifValue> values();

	/**
	 * Return the number of Exif values present
	 *
	 * @return the number of Exif values
	 */
	int size();

	/**
	 * Returns true if this map contains no present mapping
	 *
	 * @return true if this map contains no present mapping
	 */
	boolean isEmpty();

}
