package de.galbevo.firstspirit.io;

import de.galbevo.firstspirit.server.io.FSMessageHeader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;

public class CompressionUtil {

	private static final int DEFLATE_COMPRESSION_THRESHOLD = 160;

	public static byte[] compress(FSMessageHeader header, byte[] message) {
        final byte compression = header.getCompression();
		switch(compression) {
		case 0: // no compression
			break;
		case 1: // deflate variants
		case 2:
		case 3:
			if (message.length > DEFLATE_COMPRESSION_THRESHOLD) {
				return CompressionUtil.deflate(compression, message, 0);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown compression: " + compression);
		}
		header.setCompression((byte) 0);
		return message;
	}

	public static InputStream decompress(final byte compression, final ByteBuffer buffer) {
		switch (compression) {
		case 0:
			return new ByteBufferInputStream(buffer);
		case 1:
		case 2:
		case 3:
			return new InflaterInputStream(new ByteBufferInputStream(buffer));
		default:
			throw new IllegalArgumentException("Unknown compression: " + compression);
		}
	}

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
		case 1:
			return new Deflater(Deflater.DEFAULT_COMPRESSION);
		case 2:
			return new Deflater(Deflater.BEST_SPEED);
		case 3:
			return new Deflater(Deflater.BEST_COMPRESSION);
		default:
			throw new IllegalArgumentException("Not a deflate compression: " + compression);
		}
	}

}
