package de.galbevo.common.io;

import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

/**
 * Output stream computing the CRC-32 checksum of the bytes written through it.
 */
public class Crc32OutputStream extends CheckedOutputStream {

  public Crc32OutputStream(final OutputStream out) {
    super(out, new CRC32());
  }

  /** The checksum of the bytes written so far. */
  public long getCrc() {
    // 0 until something is written; the value fits in 32 bits though returned as long.
    return getChecksum().getValue();
  }
}
