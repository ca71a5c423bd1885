/*
 * Compresses and decompresses message bodies according to the compression byte of a message
 * header. compress deflates larger bodies at the level chosen by getDeflater, and decompress wraps
 * a buffer in a matching stream. Whenever compress returns the body unchanged it also rewrites the
 * header to no compression, so the header matches the bytes returned.
 */
package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.server.io.FSMessageHeader;
import de.galbevo.firstspirit.server.io.FSProtocol;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;

public class CompressionUtil {

	/**
	 * Bodies of 160 bytes or fewer are returned raw; a 161-byte body is deflated.
	 */
	private static final int DEFLATE_COMPRESSION_THRESHOLD = 160;

	public static byte[] compress(FSMessageHeader header, byte[] message) {
        final byte compression = header.getCompression();
		switch(compression) {
		case FSProtocol.COMPRESSION_NONE:
			break;
		case FSProtocol.COMPRESSION_DEFLATE: // deflate variants
		case FSProtocol.COMPRESSION_DEFLATE_SPEED:
		case FSProtocol.COMPRESSION_DEFLATE_BEST:
			if (message.length > DEFLATE_COMPRESSION_THRESHOLD) {
				return CompressionUtil.deflate(compression, message, 0);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown compression: " + compression);
		}
		header.setCompression(FSProtocol.COMPRESSION_NONE);
		return message;
	}

	public static InputStream decompress(final byte compression, final ByteBuffer buffer) {
		switch (compression) {
		case FSProtocol.COMPRESSION_NONE:
			return new ByteBufferInputStream(buffer);
		case FSProtocol.COMPRESSION_DEFLATE:
		case FSProtocol.COMPRESSION_DEFLATE_SPEED:
		case FSProtocol.COMPRESSION_DEFLATE_BEST:
			return new InflaterInputStream(new ByteBufferInputStream(buffer));
		default:
			throw new IllegalArgumentException("Unknown compression: " + compression);
		}
	}

	/**
	 * Copies the first prefixLength bytes unchanged and deflates the rest: with 300 bytes and
	 * prefix 2, two raw bytes are followed by the compressed 298. compress passes prefix 0.
	 */
	static byte[] deflate(final byte compression, final byte[] bytes, final int prefixLength) {
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		for (int i = 0; i < prefixLength; i++) {
			bout.write(bytes[i]);
		}
		final Deflater deflater = getDeflater(compression);
		try {
			final byte[] buffer = new byte[1024];
			deflater.setInput(bytes, prefixLength, bytes.length - prefixLength);
			deflater.finish();
			// Because finish was called, a return of 0 means all output has been produced, which
			// ends the loop. end in finally frees the native zlib memory even if deflating fails.
			while (true) {
				final int i = deflater.deflate(buffer);
				if (i == 0) {
					break;
				}
				bout.write(buffer, 0, i);
			}
		} finally {
			deflater.end();
		}
		return bout.toByteArray();
	}

	static Deflater getDeflater(final byte compression) {
		switch (compression) {
		case FSProtocol.COMPRESSION_DEFLATE:
			return new Deflater(Deflater.DEFAULT_COMPRESSION);
		case FSProtocol.COMPRESSION_DEFLATE_SPEED:
			return new Deflater(Deflater.BEST_SPEED);
		case FSProtocol.COMPRESSION_DEFLATE_BEST:
			return new Deflater(Deflater.BEST_COMPRESSION);
		default:
			throw new IllegalArgumentException("Not a deflate compression: " + compression);
		}
	}

}
