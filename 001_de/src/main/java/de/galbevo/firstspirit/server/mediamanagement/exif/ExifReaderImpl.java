/*
 * Adapts ExifUtil's static stream reader to the ExifReader interface and passes the connection
 * through unchanged.
 */
package de.galbevo.firstspirit.server.mediamanagement.exif;

import de.galbevo.firstspirit.access.Connection;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * Implementation for ExifReader.
 */
public class ExifReaderImpl implements ExifReader {

  /**
   * Creates a new ExifReaderImpl.
   */
  public ExifReaderImpl() {
  }

  public ExifData readExifData(final BufferedInputStream stream, final Connection connection) {
    try {
      return ExifUtil.readExifData(stream, connection);
    } catch (IOException e) {
      // A stream that cannot be read yields null instead of an exception, so callers must check
      // the result.
      return null;
    }
  }
}
