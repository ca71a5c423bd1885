package de.galbevo.common.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream counting the bytes written through it.
 */
public class CountingOutputStream extends FilterOutputStream {

  private long _byteCount;

  public CountingOutputStream(final OutputStream out) {
    super(out);
  }

  @Override
  public void write(final int b) throws IOException {
    out.write(b);
    // Counted only after the write succeeded.
    _byteCount++;
  }

  @Override
  public void write(final byte[] b, final int off, final int len) throws IOException {
    // Overridden so the array goes out in one call; FilterOutputStream would write it byte by byte
    // through write(int).
    out.write(b, off, len);
    _byteCount += len;
  }

  /** The number of bytes written so far. */
  public long getByteCount() {
    return _byteCount;
  }
}
