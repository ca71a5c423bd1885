package de.galbevo.storage.backend;

import de.galbevo.common.io.ByteArrayBuffer;
import de.galbevo.storage.Type;

import java.io.IOException;

/**
 * Compression service to compress and decompress file content.
 */
public interface Compressor {

    /**
     * Compress content byte array (if applicable). If the payload is not intended to be compressed, return null and
     * the file content will be written uncompressed.
     *
     * @param value value buffer to compress
     * @return the compressed value or null, if not compressed
     * @throws java.io.IOException if writing the compressed content fails
     */
    byte[] compress(ByteArrayBuffer value) throws IOException;

    /**
     * Decompress content bytes byte array (if applicable).
     *
     * @param value  value buffer to decompress
     * @param offset start offset in the buffer
     * @param length number of payload bytes in this buffer
     * @return the uncompressed value or null, if not uncompressed
     */
    byte[] uncompress(byte[] value, int offset, int length) throws IOException;

    /**
     * Accept this revision/file type and the content length for compression.
     *
     * @param type     type of the file to be compressed or final type of the complete revision
     * @param contentLength length of the content that will be compressed
     * @return true, if compressor will be invoked for files or revision
     */
    boolean accept(final Type type, final long contentLength);

}
