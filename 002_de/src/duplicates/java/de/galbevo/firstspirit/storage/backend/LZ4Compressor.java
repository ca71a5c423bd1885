/*
 * Compresses blobs with LZ4, storing an unsigned varint of the uncompressed length followed by the
 * raw LZ4 block, and reverses that layout in uncompress. Which blobs reach compress is decided by
 * the inherited accept, here with revision files added to the excluded types. The LZ4 factory is
 * created once, on first use of the nested holder class, which also logs which implementation was
 * picked.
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
 * LZ4 based Compressor implementation.
 * Only compresses large blobs.
 */
public class LZ4Compressor extends AbstractCompressor
{
	static class LZ4
	{
		/**
		 * fastestInstance picks the fastest LZ4 implementation available in this JVM, and all
		 * compress and uncompress calls share it.
		 */
		private static final LZ4Factory _factory = LZ4Factory.fastestInstance();

		static
		{
			Logging.logInfo( "Using " + _factory.toString(), LZ4Compressor.class );
		}

		static LZ4Factory getFactory()
		{
			return _factory;
		}
	}

	@Override
	void addNoCompressionTypes( final Set<Type> types )
	{
		super.addNoCompressionTypes( types );
		// The parent constructor calls this override, so revision files are excluded from
		// compression on top of the media store types.
		types.add( Types.REVISION );
	}

	@Override
	public byte[] compress( final ByteArrayBuffer uncompressed ) throws IOException
	{
		// the uncompressed length is stored as a varint prefix
		final ByteArrayDataOutput prefix = new ByteArrayDataOutput( 4 );
		// The length prefix is needed because the decompressor call below is told how many bytes
		// to produce, not how long the compressed block is.
		Varint.writeUnsignedVarInt( uncompressed.getLength(), prefix );
		final int prefixLength = prefix.size();

		final int uncompressedLength = uncompressed.getLength();
		final net.jpountz.lz4.LZ4Compressor compressor = LZ4.getFactory().fastCompressor();
		final int maxCompressedLength = compressor.maxCompressedLength( uncompressedLength );
		// Sized for the worst case so compress cannot run out of room; only the first
		// compressedLength bytes are copied into the result.
		final byte[] compressed = new byte[maxCompressedLength];
		final int compressedLength = compressor.compress( uncompressed.getBuffer(), uncompressed.getOffset(),
				uncompressedLength, compressed, 0, maxCompressedLength );

		final byte[] result = new byte[prefixLength + compressedLength];
		prefix.copyTo( result, 0 );
		System.arraycopy( compressed, 0, result, prefixLength, compressedLength );
		return result;
	}

	@Override
	public byte[] uncompress( final byte[] compressed, final int offset, final int length ) throws IOException
	{
		final ByteArrayDataInput din = new ByteArrayDataInput( compressed, offset, length );
		final int uncompressedLength = Varint.readUnsignedVarInt( din );
		final byte[] uncompressed = new byte[uncompressedLength];
		// After the varint is read, din.available() is what remains, so this points just past the
		// prefix; e.g. offset 10, length 50 and 48 bytes left gives 10 + 50 - 48 = 12.
		final int compressedOffset = offset + length - din.available();

		// The stored uncompressed length tells the decompressor how many bytes to write; the end
		// of the compressed data is not passed.
		LZ4.getFactory().decompressor().decompress( compressed, compressedOffset, uncompressed, 0, uncompressedLength );
		return uncompressed;
	}
}
