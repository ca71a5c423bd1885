/*
 * Presents an UploadFilter as an InputStream: bulk reads and close go straight to the filter, and
 * single-byte reads go through a reused one-byte buffer.
 */
package de.galbevo.firstspirit.server.mediamanagement;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream which wraps an {@link UploadFilter}.
 */
public class UploadFilterInputStream extends InputStream {
  private final UploadFilter _filter;
  private byte[] _singleByte; // lazy initialization

  public UploadFilterInputStream(final UploadFilter filter) {
    _filter = filter;
  }

  @Override
  public int read() throws IOException {
    if (_singleByte == null) {
      _singleByte = new byte[1];
    }
    int count = read(_singleByte, 0, 1);
    if (count == -1) {
      return -1;
    }
    // The mask maps a byte of -1 (0xFF) to 255, so it is not read as the end-of-stream value -1.
    return _singleByte[0] & 0xFF;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return _filter.read(b, off, len);
  }

  @Override
  public void close() throws IOException {
    _filter.close();
  }
}
