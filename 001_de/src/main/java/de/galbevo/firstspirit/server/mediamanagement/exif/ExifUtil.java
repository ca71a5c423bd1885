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
 * Class that offers convenience methods for ExifData.
 */
public class ExifUtil {

  private static final Class<?> LOGGER = ExifUtil.class;

  /**
   * FS_ All exif variable names will be prefixed by this token, to distinguish them from field variables.
   */
  public static final String FS_EDITOR_VARNAMES_PREFIX = "FS_";

  /**
   * 0x Tis vale is used for hex values of exif tags.
   */
  public static final String FS_EXIF_HEX_IDENTIFIER = FS_EDITOR_VARNAMES_PREFIX + "0x";

  /**
   * Exif formats supported
   */
  private static final List<String> SUPPORTED_EXIF_FORMATS = Arrays.asList(
      "jpg",
      "jpeg",
      "tif",
      "tiff",
      "3fr",
      "ari",
      "arw",
      "srf",
      "sr2",
      "bay",
      "crw",
      "cr2",
      "cap",
      "iiq",
      "eip",
      "dcs",
      "dcr",
      "drf",
      "k25",
      "kdc",
      "dng",
      "erf",
      "fff",
      "mef",
      "mos",
      "mrw",
      "nef",
      "nrw",
      "orf",
      "ptx",
      "pef",
      "pxn",
      "R3D",
      "raf",
      "raw",
      "rw2",
      "raw",
      "rwl",
      "dng",
      "rwz",
      "srw",
      "x3f");

  /**
   * Private ctor to prevent instance creation.
   */
  private ExifUtil() {
  }

  /**
   * Lookup, whether the global exif reader supports a given extension
   *
   * @param extension Image extension to check
   *
   * @return True if possible, false otherwise
   *
   * @noinspection BooleanMethodIsAlwaysInverted
   */
  public static boolean supportsExtension(final String extension) {
    // The match is exact and case-sensitive. "JPG" is not found, and "R3D" only matches in
    // uppercase.
    return SUPPORTED_EXIF_FORMATS.contains(extension);
  }

  /**
   * Lookup, whether the global exif reader supports a given extension
   *
   * @param mimeType Mime type of the image to check
   *
   * @return True if possible, false otherwise
   *
   * @noinspection BooleanMethodIsAlwaysInverted
   */
  public static boolean supportsMimeString(final String mimeType) {
    // The mime type is mapped to an extension first and then checked with the same exact,
    // case-sensitive match.
    return SUPPORTED_EXIF_FORMATS.contains(MimeUtilFacade.getExtensionForMimeType(mimeType));
  }

  /**
   * Lookup, whether the global exif reader supports a given extension
   *
   * @param mimeType Mime type of the image to check
   *
   * @return True if possible, false otherwise
   *
   * @noinspection BooleanMethodIsAlwaysInverted
   */
  public static boolean supportsMimeString(final MimeType mimeType) {
    return SUPPORTED_EXIF_FORMATS.contains(MimeUtilFacade.getExtensionForMimeType(mimeType));
  }

  /**
   * Get the ExifData for a given File.
   *
   * @param file the File.
   *
   * @return the ExifData for a given File.
   */
  static ExifData readExifData(final File file) throws IOException {
    try {
      if (!file.exists()) {
        throw new FileNotFoundException("File '" + file.getAbsolutePath() + "' not found.");
      }
      final Metadata metadata = ImageMetadataReader.readMetadata(file);
      return createExifData(metadata);
    } catch (ImageProcessingException e) {
      // Only the message is kept. The original exception is not attached as the cause.
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Get the ExifData for a given BufferedInputStream.
   */
  static ExifData readExifData(final BufferedInputStream stream) throws IOException {
    if (stream == null) {
      throw new IllegalArgumentException("Expected not null BufferedInputStream");
    }

    try {
      // The reset rewinds to a mark set by the caller. If no mark was set, the failure is only
      // logged and reading starts at the current position.
      stream.reset();
    } catch (final IOException e) {
      Logging.logDebug("Resetting the stream failed!,", e, LOGGER);
    }

    try {
      final Metadata metadata = ImageMetadataReader.readMetadata(stream);
      return createExifData(metadata);
    } catch (ImageProcessingException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Get the ExifData for a given File.
   *
   * @param file the File.
   *
   * @return the ExifData for a given File.
   */
  public static ExifData readExifData(final File file, final Connection connection) throws IOException {
    try {
      if (!file.exists()) {
        throw new FileNotFoundException("File '" + file.getAbsolutePath() + "' not found.");
      }
      final Metadata metadata = ImageMetadataReader.readMetadata(file);
      return createExifData(metadata, connection);
    } catch (ImageProcessingException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Get the ExifData for a given BufferedInputStream.
   */
  public static ExifData readExifData(final BufferedInputStream stream, final Connection connection) throws IOException {
    if (stream == null) {
      throw new IllegalArgumentException("Expected not null BufferedInputStream");
    }

    try {
      stream.reset();
    } catch (final IOException e) {
      Logging.logDebug("Resetting the stream failed!,", e, LOGGER);
    }

    try {
      final Metadata metadata = ImageMetadataReader.readMetadata(stream);
      return createExifData(metadata, connection);
    } catch (ImageProcessingException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Create a new ExifData from the metadata.
   *
   * @param metadata the metadata.
   *
   * @return a new ExifData from the metadata.
   */
  private static ExifData createExifData(final Metadata metadata) {
    return createExifData(metadata, null);
  }

  /**
   * Create a new ExifData from the metadata using a connection for formatting.
   *
   * @param metadata the metadata.
   *
   * @return a new ExifData from the metadata.
   */
  private static ExifData createExifData(final Metadata metadata, final Connection connection) {
    if (metadata == null) {
      throw new IllegalStateException("Not null metadata expected.");
    }

    // The connection must be a ServerConnection or null. Any other Connection type fails this
    // cast.
    final List<ExifValueFormatter<?>> exifValueFormatter = createExifValueFormatter((ServerConnection) connection);
    if (Logging.isDebugEnabled(ExifUtil.class)) {
      Logging.logDebug("Installed ExifValueFormatter:\n" + Arrays.toString(exifValueFormatter.toArray()), ExifUtil.class);
    }

    final ExifDataImpl exifData = new ExifDataImpl(exifValueFormatter);
    final Iterable<Directory> directories = metadata.getDirectories();

    Object valueObject;

    for (Directory directory : directories) {

      // The file type and Huffman table directories hold no Exif values and are not added.
      if (directory instanceof FileTypeDirectory
          || directory instanceof HuffmanTablesDirectory) {
        /**
         * Skip this directory
         */
        continue;
      }

      for (Tag tag : directory.getTags()) {
        valueObject = directory.getObject(tag.getTagType());

        // Library Rational values are converted to RationalNumber, one by one for arrays, so
        // formatters never see the library type.
        if (valueObject instanceof Rational) {
          final Rational rational = (Rational) valueObject;
          valueObject = new RationalNumber(rational.getNumerator(), rational.getDenominator());
        } else if (valueObject instanceof Rational[]) {
          final Rational[] rationals = (Rational[]) valueObject;
          final int length = rationals.length;
          final RationalNumber[] rationalNumbers = new RationalNumber[length];
          for (int i = 0; i < length; i++) {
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
   * Get the exif value tag type as a hex string to use in the foreach.
   *
   * @param tagType the tag type
   *
   * @return the equivalent hex string:
   *         <br/><code>e.g. 0x010f</code></br>
   */
  public static String getTagHex(final int tagType) {
    // The hex string is left-padded to at least four digits. For example 15 becomes "0x000f" and
    // 74565 becomes "0x12345".
    String hex = Integer.toHexString(tagType);
    while (hex.length() < 4) {
      hex = String.format("0%s", hex);
    }
    return "0x" + hex.toLowerCase(Locale.ENGLISH);
  }

  /**
   * @return a detailed String for a given exif data.
   */
  static String debug(final ExifData exifData) {
    final StringBuilder result = new StringBuilder();
    final Collection<ExifValue> values = exifData.values();
    for (final ExifValue value : values) {
      final ExifTag tag = value.getTag();
      result.append(tag.getName()).append(" [").append(tag.getTypeHex()).append("] ");
      result.append("  => ");
      final Object format = value.format(exifData, null, null);
      result.append(format);
      result.append('\n');
    }
    return result.toString();
  }

  /**
   * Create a list with all formatter suppose to use for exif value formatting
   *
   * @param connection the active connection
   *
   * @return list of formatters
   */
  private static List<ExifValueFormatter<?>> createExifValueFormatter(final ServerConnection connection) {
    // Without a connection no module formatters are loaded, so every value uses the fallback
    // formatter.
    if (connection == null) {
      Logging.logDebug("Could not initialize ExifValueFormatter. connection=null", ExifUtil.class);
      return Collections.emptyList();
    }

    final ModuleManager manager = connection.getManager(ModuleManager.class);

    final List<ExifValueFormatter<?>> formatter = new ArrayList<ExifValueFormatter<?>>();
    //noinspection unchecked
    final Collection<Class<? extends ExifValueFormatter>> publicClasses =
        manager.getPublicClasses(ExifValueFormatter.class);

    for (final Class<? extends ExifValueFormatter> publicClass : publicClasses) {
      try {
        // A formatter that fails to instantiate is logged and skipped, so the rest still load.
        formatter.add(ReflectionUtil.newInstance(publicClass));
      } catch (InvocationTargetException e) {
        Logging.logError("Public class instantiation failed for type=" + publicClass, e.getTargetException(), ExifUtil.class);
      } catch (Exception e) {
        Logging.logError("Public class instantiation failed for type=" + publicClass, e, ExifUtil.class);
      }
    }

    /**
     * Sort by number of supported tags, descending
     */
    Collections.sort(formatter, new FormatterComparator());

    return formatter;
  }

  /**
   * Sorts the ExifValueFormatter to the value type they supported.
   * The generic formatter with no supported type at the end best matching first array.
   */
  private static class FormatterComparator implements Comparator<ExifValueFormatter<?>>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(final ExifValueFormatter<?> o1, final ExifValueFormatter<?> o2) {
      // The arguments are swapped to sort by supported-tag count in descending order. Generic
      // formatters with zero tags end up last.
      return compare(o2.getSupportedTags().length, o1.getSupportedTags().length);
    }

    /**
     * Compares two {@code int} values numerically.
     * The value returned is identical to what would be returned by:
     * <pre>
     *    Integer.valueOf(x).compareTo(Integer.valueOf(y))
     * </pre>
     *
     * @param x the first {@code int} to compare
     * @param y the second {@code int} to compare
     *
     * @return the value {@code 0} if {@code x == y};
     *         a value less than {@code 0} if {@code x < y}; and
     *         a value greater than {@code 0} if {@code x > y}
     */
    public static int compare(final int x, final int y) {
      // Comparing directly avoids the overflow that subtracting two ints could cause.
      return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

  }


}
