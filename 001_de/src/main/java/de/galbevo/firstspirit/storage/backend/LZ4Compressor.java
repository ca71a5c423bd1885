/*
 * Compresses with LZ4 blocks and puts the uncompressed length in front as an unsigned varint,
 * since the decompressor used needs the exact output size. It also excludes the REVISION base type
 * on top of the inherited ones. A nested holder creates one shared LZ4Factory on first use.
 */
package de.galbevo.firstspirit.storage.backend;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.ByteArrayBuffer;
import de.galbevo.common.io.ByteArrayDataInput;
import de.galbevo.common.io.ByteArrayDataOutput;
import de.galbevo.common.math.Varint;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.Set;

import net.jpountz.lz4.LZ4Factory;

/**
 * A compressor based on LZ4.
 */
public class LZ4Compressor extends AbstractCompressor {

  @Override
  void addNoCompressionTypes(final Set<Type> types) {
    super.addNoCompressionTypes(types);
    types.add(Types.REVISION);
  }

  @Override
  public byte[] compress(final ByteArrayBuffer buffer) throws IOException {
    // put uncompressed length
    final ByteArrayDataOutput prefix = new ByteArrayDataOutput(4);
    Varint.writeUnsignedVarInt(buffer.getLength(), prefix);
    final int prefixLength = prefix.size();

    // compress data
    final int uncompressedLength = buffer.getLength();
    final net.jpountz.lz4.LZ4Compressor compressor = LZ4.getFactory().fastCompressor();
    // With the worst-case size, the block compressor cannot run out of room; only compressedLength
    // bytes of it are kept.
    final int maxCompressedLength = compressor.maxCompressedLength(uncompressedLength);
    final byte[] compressed = new byte[maxCompressedLength];
    final int compressedLength = compressor.compress(buffer.getBuffer(), buffer.getOffset(), uncompressedLength, compressed, 0, maxCompressedLength);

    // create compressed array
    final byte[] result = new byte[prefixLength + compressedLength];
    prefix.copyTo(result, 0);
    System.arraycopy(compressed, 0, result, prefixLength, compressedLength);

    return result;
  }

  @Override
  public byte[] uncompress(final byte[] compressed, final int offset, final int length) throws IOException {
    final ByteArrayDataInput din = new ByteArrayDataInput(compressed, offset, length);
    final int uncompressedLength = Varint.readUnsignedVarInt(din);
    final byte[] uncompressed = new byte[uncompressedLength];
    // din.available() is what remains after the varint, so this skips exactly the prefix. For
    // example, offset 10, length 50 and a two-byte prefix leave 48 available, giving 10 + 50 - 48
    // = 12.
    final int compressedOffset = offset + length - din.available();
    LZ4.getFactory().decompressor().decompress(compressed, compressedOffset, uncompressed, 0, uncompressedLength);

    return uncompressed;
  }

  static class LZ4 {

    private static final LZ4Factory _factory;

    static {
      // Runs once, on the first getFactory call, and picks the fastest LZ4 implementation the
      // library can load.
      _factory = LZ4Factory.fastestInstance();
      Logging.logInfo("Using " + _factory.toString(), LZ4Compressor.class);
    }

    static LZ4Factory getFactory() {
      return _factory;
    }
  }
}
