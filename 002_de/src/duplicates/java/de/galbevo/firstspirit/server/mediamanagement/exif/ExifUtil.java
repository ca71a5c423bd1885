package de.galbevo.firstspirit.server.mediamanagement.exif;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.file.FileTypeDirectory;
import com.drew.metadata.jpeg.HuffmanTablesDirectory;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.common.number.RationalNumber;
import de.galbevo.firstspirit.common.util.ReflectionUtil;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeType;
import de.galbevo.firstspirit.server.mediamanagement.mime.MimeUtilFacade;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Provides methods to check if a file is Exif compliant, reads the Exif using {@link ImageMetadataReader}.
 * Exif parse errors are passed to the caller as {@link IOException}.
 */
public class ExifUtil
{
	/**
	 * The logger
	 */
	private static final Class<?> LOGGER = ExifUtil.class;
	/**
	 * The prefix which is used as identifier to mark the form fields which are containing Exif data.
	 */
	public static final String FS_EDITOR_VARNAMES_PREFIX = "FS_";
	/**
	 * Exif hex identifier
	 */
	public static final String FS_EXIF_HEX_IDENTIFIER = FS_EDITOR_VARNAMES_PREFIX + "0x";
	/**
	 * The list of the supported exif file extensions
	 */
	@SuppressWarnings("SpellCheckingInspection")
	private static final List<String> SUPPORTED_EXIF_FORMATS = Arrays.asList("jpg", "jpeg", "tif", "tiff", "3fr", "ari", "arw", "srf",
			"sr2", "bay", "crw", "cr2", "cap", "iiq", "eip", "dcs", "dcr", "drf", "k25", "kdc", "dng", "erf", "fff", "mef", "mos", "mrw",
			"nef", "nrw", "orf", "ptx", "pef", "pxn", "R3D", "raf", "raw", "rw2", "raw", "rwl", "dng", "rwz", "srw", "x3f");

	/**
	 * Should not be used
	 */
	private ExifUtil()
	{
	}

	/**
	 * Returns true if the extension is supported
	 *
	 * @param extension the extension to check
	 * @return true if the extension is supported
	 */
	@SuppressWarnings("SpellCheckingInspection")
	public static boolean supportsExtension(final String extension)
	{
		// The match is case-sensitive and the list is mostly lower case, so "JPG" is rejected
		// while "R3D" must be upper case.
		return SUPPORTED_EXIF_FORMATS.contains(extension);
	}

	/**
	 * Returns true if the mime type is supported
	 *
	 * @param mimeType the mime to check
	 * @return true if the mime type is supported
	 */
	public static boolean supportsMimeString(final String mimeType)
	{
		return SUPPORTED_EXIF_FORMATS.contains(MimeUtilFacade.getExtensionForMimeType(mimeType));
	}

	/**
	 * Returns true if the mime type is supported
	 *
	 * @param mimeType the mime to check
	 * @return true if the mime type is supported
	 */
	public static boolean supportsMimeString(final MimeType mimeType)
	{
		return SUPPORTED_EXIF_FORMATS.contains(MimeUtilFacade.getExtensionForMimeType(mimeType));
	}

	/**
	 * Read the Exif data for the given file.
	 *
	 * @param file The source file, not null, must exists.
	 * @return An instance containing all found Exif tags return by the reader instance.
	 * @throws IOException passed from the underlying {@link ImageMetadataReader}.
	 */
	@SuppressWarnings("WeakerAccess")
	static ExifData readExifData(final File file) throws IOException
	{
		try
		{
			// The existence check is inside the try so that the FileNotFoundException reaches the
			// caller as the declared IOException.
			if (!file.exists())
			{
				throw new FileNotFoundException("File '" + file.getAbsolutePath() + "' not found.");
			}

			final Metadata metadata = ImageMetadataReader.readMetadata(file);
			return createExifData(metadata);
		}
		catch (final ImageProcessingException e)
		{
			// Only the message is kept; the cause and its stack trace of the
			// ImageProcessingException are dropped.
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Read the Exif data for the given stream.
	 *
	 * @param stream The source stream, not null.
	 * @return An instance containing all found Exif tags return by the reader instance.
	 * @throws IOException passed from the underlying {@link ImageMetadataReader}.
	 */
	static ExifData readExifData(final BufferedInputStream stream) throws IOException
	{
		if (stream == null)
		{
			throw new IllegalArgumentException("Expected not null BufferedInputStream");
		}

		try
		{
			// The reset assumes the caller marked the stream before reading from it; a failed
			// reset is only logged, and parsing continues from the current position.
			stream.reset();
		}
		catch (IOException e)
		{
			Logging.logDebug("Resetting the stream failed!,", e, LOGGER);
		}

		try
		{
			final Metadata metadata = ImageMetadataReader.readMetadata(stream);
			return createExifData(metadata);
		}
		catch (ImageProcessingException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Read the Exif data for the given file.
	 *
	 * @param file       The source file, not null, must exists.
	 * @param connection the connection that should be used to read data, e.g. vocabulary entries.
	 * @return An instance containing all found Exif tags return by the reader instance.
	 * @throws IOException passed from the underlying {@link ImageMetadataReader}.
	 */
	public static ExifData readExifData(final File file, Connection connection) throws IOException
	{
		try
		{
			if (!file.exists())
			{
				throw new FileNotFoundException("File '" + file.getAbsolutePath() + "' not found.");
			}

			final Metadata metadata = ImageMetadataReader.readMetadata(file);
			return createExifData(metadata, connection);
		}
		catch (final ImageProcessingException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Read the Exif data for the given stream.
	 *
	 * @param stream     The source stream, not null.
	 * @param connection connection that should be used to read data, e.g. vocabulary entries.
	 * @return An instance containing all found Exif tags return by the reader instance.
	 * @throws IOException passed from the underlying {@link ImageMetadataReader}.
	 * @see #readExifData(BufferedInputStream)
	 */
	public static ExifData readExifData(final BufferedInputStream stream, final Connection connection) throws IOException
	{
		if (stream == null)
		{
			throw new IllegalArgumentException("Expected not null BufferedInputStream");
		}

		try
		{
			// Same rewind as in the connection-less variant: a mark set by the caller lets the
			// stream be read again after an earlier read.
			stream.reset();
		}
		catch (IOException e)
		{
			Logging.logDebug("Resetting the stream failed!,", e, LOGGER);
		}

		try
		{
			final Metadata metadata = ImageMetadataReader.readMetadata(stream);
			return createExifData(metadata, connection);
		}
		catch (ImageProcessingException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Create the {@link ExifData} by passed metadata.
	 *
	 * @param metadata the metadata, not null
	 * @return new instance, not null
	 */
	private static ExifData createExifData(final Metadata metadata)
	{
		// A null connection means no formatter is installed, so every value formats through its
		// default or the fallback.
		return createExifData(metadata, null);
	}

	private static ExifData createExifData(final Metadata metadata,
																				 Connection connection)
	{
		if (metadata == null)
		{
			throw new IllegalStateException("Not null metadata expected.");
		}

		// The cast means a connection that is not a ServerConnection fails with
		// ClassCastException; null passes through unchanged.
		final List<ExifValueFormatter<?>> exifValueFormatter = createExifValueFormatter((ServerConnection) connection);
		if (Logging.isDebugEnabled(ExifUtil.class))
		{
			Logging.logDebug("Installed ExifValueFormatter:\n" + Arrays.toString(exifValueFormatter.toArray()), ExifUtil.class);
		}

		final ExifDataImpl exifData = new ExifDataImpl(exifValueFormatter);

		final Iterable<Directory> directories = metadata.getDirectories();
		for (final Directory directory : directories)
		{
			// Skip file type and Huffman table directories.
			if (directory instanceof FileTypeDirectory || directory instanceof HuffmanTablesDirectory)
			{
				continue;
			}

			for (final Tag tag : directory.getTags())
			{
				// Library Rational values, alone or in arrays, are converted to RationalNumber, so
				// formatters never see the library type; a 1/250 exposure keeps numerator 1 and
				// denominator 250.
				Object valueObject = directory.getObject(tag.getTagType());
				if (valueObject instanceof Rational)
				{
					final Rational rational = (Rational) valueObject;
					valueObject = new RationalNumber(rational.getNumerator(), rational.getDenominator());
				}
				else if (valueObject instanceof Rational[])
				{
					final Rational[] rationals = (Rational[]) valueObject;
					final int length = rationals.length;
					final RationalNumber[] rationalNumbers = new RationalNumber[length];
					for (int i = 0; i < length; i++)
					{
						rationalNumbers[i] = new RationalNumber(rationals[i].getNumerator(), rationals[i].getDenominator());
					}
					valueObject = rationalNumbers;
				}
				exifData.put(tag, valueObject);
			}
		}

		return exifData;
	}

	/**
	 * Returns the hex value for the specified tag type
	 *
	 * @param tagType the tag typ which should be converted
	 * @return the hex value e.g. {@code 0x0002}, not null
	 */
	public static String getTagHex(final int tagType)
	{
		// The hex is left-padded to at least four digits: 2 gives "0x0002", 271 gives "0x010f",
		// and 70000 gives "0x11170" with no truncation.
		String hex = Integer.toHexString(tagType);
		while (hex.length() < 4)
		{
			hex = String.format("0%s", hex);
		}

		return "0x" + hex.toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Debug method.
	 */
	@SuppressWarnings("unused")
	static String debug(final ExifData data)
	{
		final StringBuilder result = new StringBuilder();

		final Collection<ExifValue> values = data.values();
		for (ExifValue value : values)
		{
			final ExifTag tag = value.getTag();
			result.append(tag.getName())
						.append(" [")
						.append(tag.getTypeHex())
						.append("] ");
			result.append("  => ");
			final Object format = value.format(data, null, null);
			result.append(format);
			result.append('\n');
		}

		return result.toString();
	}

	/**
	 * Create the exif formatter
	 *
	 * @param connection the connection from the caller.
	 * @return a list with the attached instances
	 */
	private static List<ExifValueFormatter<?>> createExifValueFormatter(final ServerConnection connection)
	{
		if (connection == null)
		{
			Logging.logDebug("Could not initialize ExifValueFormatter. connection=null", ExifUtil.class);
			return Collections.emptyList();
		}

		final ModuleManager manager = connection.getManager(ModuleManager.class);
		final List<ExifValueFormatter<?>> formatter = new ArrayList<>();
		final Collection<Class<? extends ExifValueFormatter>> publicClasses = manager.getPublicClasses(ExifValueFormatter.class);
		for (Class<? extends ExifValueFormatter> publicClass : publicClasses)
		{
			try
			{
				// A formatter that cannot be instantiated is logged and skipped, so one broken
				// module does not block the others.
				formatter.add(ReflectionUtil.newInstance(publicClass));
			}
			catch (final InvocationTargetException e)
			{
				Logging.logError("Public class instantiation failed for type=" + publicClass, e.getTargetException(), ExifUtil.class);
			}
			catch (final Exception e)
			{
				Logging.logError("Public class instantiation failed for type=" + publicClass, e, ExifUtil.class);
			}
		}

		// The sort puts formatters bound to the most tags first and catch-all formatters last, so
		// the specific ones are tried first.
		formatter.sort(new FormatterComparator());

		return formatter;
	}

	/**
	 * Formatter comparator
	 */
	private static class FormatterComparator implements Comparator<ExifValueFormatter<?>>, Serializable
	{
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(final ExifValueFormatter<?> o1,
											 final ExifValueFormatter<?> o2)
		{
			// In descending order we want the entry with 'all' tags (0) at the end.
			return compare(o2.getSupportedTags().length, o1.getSupportedTags().length);
		}

		/**
		 * Compare the two {@code int} values numerically.
		 * The value returned is identical to what would be returned by:
		 * <pre>
		 *    Integer.valueOf(x).compareTo(Integer.valueOf(y))
		 * </pre>
		 *
		 * @param x the first {@code int} to compare
		 * @param y the second {@code int} to compare
		 * @return the value {@code 0} if {@code x == y}; a value less
		 * than {@code 0} if {@code x < y}; and a value greater
		 * than {@code 0} if {@code x > y}
		 */
		public static int compare(int x, int y)
		{
			return (x < y) ? -1 : ((x == y) ? 0 : 1);
		}
	}
}
