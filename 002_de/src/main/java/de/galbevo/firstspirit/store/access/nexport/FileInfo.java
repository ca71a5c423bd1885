package de.galbevo.firstspirit.store.access.nexport;

/**
 * Public helper interface for all input/output file infos
 * <p>
 *
 */
public interface FileInfo
{
  /**
   * Returns the name of the exported file
   * <p>
   *
   * @return name
   */
  String getName();

  /**
   * Returns the size in bytes
   * <p>
   *
   * @return size
   */
  long getSize();

  /**
   * Returns the time in milliseconds since January 1, 1970 UTC
   * <p>
   *
   * @return the modification time
   */
  long getLastModified();

  /**
   * Affirms whether the crc value is valid
   *
   * @return if valid crc exists
   */
  boolean hasCrc();

  /**
   * Returns a verification number of this file
   * <p>
   *
   * @return A positive crc number of this file. Please check {@link #hasCrc()} first, whether this number is valid.
   */
  long getCrc();

  /**
   * Returns the mime type of this file
   * <p>
   *
   * @return found mime value of this file
   */
  String getMimeType();

  /**
   * Returns if this file info is internal
   *
   * @return true, if this file info is internal
   */
  boolean isInternal();
}
