package de.galbevo.firstspirit.server.mediamanagement;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * The UploadFilter provides an InputStream for reading binary content which will be 
 * stored in the media database.
 */
public interface UploadFilter extends Closeable {
  /**
   * This method is called to initialize this filter with the original input
   * stream which will be stored in the database.
   * @param in source input stream
   * @param extension extension which is used for the upload
   * @throws IOException when initialization fails
   */
  void initUploadFilter(InputStream in, String extension) throws IOException;

  /**
   * Reads from the filtered output stream.
   * @param b the buffer into which the data is read.
   * @param off the start offset in array b at which the data is written.
   * @param len the maximum number of bytes to read.
   * @return the number of bytes read or -1 when when end was reached
   * @throws IOException in case of read errors
   */
  int read(byte[] b, int off, int len) throws IOException;

  /**
   * Closes all streams held by this filter.
   */
  @Override
  void close();
}
