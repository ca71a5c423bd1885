/*
 * Compresses with java.util.zip at Deflater.BEST_SPEED into zlib-format data and inflates it back,
 * using 4096-byte buffers in both directions. Each call creates its own Deflater or Inflater and
 * ends it in a finally block, so its native memory is freed even when streaming throws.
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
 * Deflater based Compressor implementation.
 * Only compresses large blobs.
 */
public class DeflaterCompressor extends AbstractCompressor
{
	@Override
	public byte[] compress( final ByteArrayBuffer uncompressed ) throws IOException
	{
		Deflater deflater = null;
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream( BUFFER_SIZE );
			deflater = new Deflater( Deflater.BEST_SPEED );
			DeflaterOutputStream zout = new DeflaterOutputStream( bout, deflater, BUFFER_SIZE );
			uncompressed.writeTo( zout );
			// Closing finishes the deflate stream and writes its trailer; before this, bout does
			// not hold complete data.
			zout.close();
			return bout.toByteArray();
		}
		finally
		{
			if ( deflater != null )
			{
				// Closing a DeflaterOutputStream that was given its own Deflater does not end that
				// Deflater, so this call is what frees it.
				deflater.end();
			}
		}
	}

	@Override
	public byte[] uncompress( final byte[] compressed, final int offset, final int length ) throws IOException
	{
		Inflater inflater = null;
		try
		{
			ByteArrayBufferOutputStream bout = new ByteArrayBufferOutputStream( BUFFER_SIZE );
			inflater = new Inflater();
			InflaterInputStream zin = new InflaterInputStream( new ByteArrayBufferInputStream( compressed, offset, length ), inflater, BUFFER_SIZE );
			// The output size is not known in advance, so bout grows as inflated data is copied
			// into it.
			IoUtil.copyStream( zin, bout, true );
			return bout.toByteArray();
		}
		finally
		{
			if ( inflater != null )
			{
				// As with the deflater, an Inflater passed to the stream is not ended by the
				// stream, so it is ended here.
				inflater.end();
			}
		}
	}
}
