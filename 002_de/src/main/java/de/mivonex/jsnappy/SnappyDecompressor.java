package de.mivonex.jsnappy;

import java.io.IOException;

import org.iq80.snappy.CorruptionException;
import org.iq80.snappy.Snappy;

/**
 * Decompresses the Snappy block format (as written by {@link TableBasedCompressor}), handing on to
 * the iq80 Snappy library.
 */
public final class SnappyDecompressor {

    private SnappyDecompressor() {
    }

    public static Buffer decompress(byte[] compressed, int offset, int length) throws IOException {
        try {
            return new Buffer(Snappy.uncompress(compressed, offset, length));
        } catch (CorruptionException e) {
            throw new IOException("Corrupt snappy data: " + e.getMessage(), e);
        }
    }
}
