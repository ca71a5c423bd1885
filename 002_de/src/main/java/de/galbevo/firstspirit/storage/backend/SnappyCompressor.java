/*
 * Keeps Snappy only for reading. accept always returns false, so no new blob is compressed here,
 * and compress throws. uncompress still decodes existing Snappy data.
 */
package de.galbevo.firstspirit.storage.backend;

import de.galbevo.common.io.ByteArrayBuffer;
import de.galbevo.storage.Type;
import de.mivonex.jsnappy.SnappyDecompressor;

import java.io.IOException;

/**
 * Snappy based Compressor implementation.
 *
 * DEPRECATED
 */
@Deprecated
public class SnappyCompressor extends AbstractCompressor
{
	@Override
	public boolean accept( final Type baseType, final long length )
	{
		return false; // deprecated
	}

	@Override
	public byte[] compress( final ByteArrayBuffer uncompressed ) throws IOException
	{
        throw new IllegalStateException( "Not implemented" );
	}

	@Override
	public byte[] uncompress( final byte[] compressed, final int offset, final int length ) throws IOException
	{
		// Decodes only the given slice of the array and returns a new array of the uncompressed
		// bytes.
		return SnappyDecompressor.decompress( compressed, offset, length ).toByteArray();
	}
}
