/*
 * Compresses with the JDK's zlib deflate stream at the fastest level and inflates the result back,
 * with each call using its own Deflater or Inflater.
 */
package de.galbevo.firstspirit.storage.backend;

import de.galbevo.common.io.ByteArrayBuffer;
import de.galbevo.common.io.ByteArrayBufferInputStream;
import de.galbevo.common.io.ByteArrayBufferOutputStream;
import de.galbevo.common.io.IoUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * A compressor based on deflate.
 */
public class DeflaterCompressor extends AbstractCompressor {

  @Override
  public byte[] compress(final ByteArrayBuffer buffer) throws IOException {
    Deflater deflater = null;
    try {
      final ByteArrayOutputStream bout = new ByteArrayOutputStream(BUFFER_SIZE);
      deflater = new Deflater(Deflater.BEST_SPEED);
      final DeflaterOutputStream zout = new DeflaterOutputStream(bout, deflater, BUFFER_SIZE);
      buffer.writeTo(zout);
      // Closing finishes the deflate stream and writes its trailer; reading bout before this would
      // give truncated data.
      zout.close();
      return bout.toByteArray();
    } finally {
      if (deflater != null) {
        // DeflaterOutputStream does not end a Deflater handed in to it when it closes, so its
        // native memory is released here, also when writing fails.
        deflater.end();
      }
    }
  }

  @Override
  public byte[] uncompress(final byte[] compressed, final int offset, final int length) throws IOException {
    Inflater inflater = null;
    try {
      final ByteArrayBufferOutputStream bout = new ByteArrayBufferOutputStream(BUFFER_SIZE);
      inflater = new Inflater();
      final InflaterInputStream zin = new InflaterInputStream(new ByteArrayBufferInputStream(compressed, offset, length), inflater, BUFFER_SIZE);
      IoUtil.copyStream(zin, bout, true);
      return bout.toByteArray();
    } finally {
      if (inflater != null) {
        // The same applies to the Inflater, which InflaterInputStream does not end itself.
        inflater.end();
      }
    }
  }
}
