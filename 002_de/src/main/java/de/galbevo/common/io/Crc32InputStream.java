package de.galbevo.common.io;

import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Input stream computing the CRC-32 checksum of the bytes read through it.
 */
public class Crc32InputStream extends CheckedInputStream {

  public Crc32InputStream(final InputStream in) {
    super(in, new CRC32());
  }

  /** The checksum of the bytes read so far. */
  public long getCrc32() {
    // CRC-32 over all bytes read so far; 0 before any read.
    return getChecksum().getValue();
  }
}
