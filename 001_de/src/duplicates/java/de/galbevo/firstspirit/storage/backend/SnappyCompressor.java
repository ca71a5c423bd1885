/*
 * Keeps only the reading side of Snappy. accept declines every type and length, compress throws
 * IllegalStateException, and uncompress still decodes Snappy data through SnappyDecompressor.
 */
package de.galbevo.firstspirit.storage.backend;

import de.galbevo.common.io.ByteArrayBuffer;
import de.galbevo.storage.Type;
import de.mivonex.jsnappy.SnappyDecompressor;

import java.io.IOException;

/**
 * A compressor based on Snappy. Deprecated: Use {@link LZ4Compressor} instead!
 *
 * @see LZ4Compressor
 */
@Deprecated
public class SnappyCompressor extends AbstractCompressor {

  @Override
  public boolean accept(final Type type, final long length) {
    // Unlike the inherited check, no type or length is accepted.
    return false;
  }

  @Override
  public byte[] compress(final ByteArrayBuffer buffer) throws IOException {
    throw new IllegalStateException("Not implemented");
  }

  @Override
  public byte[] uncompress(final byte[] compressed, final int offset, final int length) throws IOException {
    return SnappyDecompressor.decompress(compressed, offset, length).toByteArray();
  }
}
