/*
 * Builds a complete wire message. Space for the fixed header is reserved first, then the Varint
 * ids are written, then the body, compressed when the header asks for it. Last, the header is
 * filled in with the length of everything after it. toByteBuffer returns the same bytes as a
 * ByteBuffer.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.common.io.ByteArrayBuffer;
import de.galbevo.common.io.ByteArrayBufferOutputStream;
import de.galbevo.firstspirit.io.CompressionUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Utility class for message serialization into ByteBuffers.
 */
public class FSMessageUtil {

    public static ByteArrayBuffer toByteArray(final FSMessageHeader header,
                                              final FSMessageIds ids,
                                              final boolean serializeExceptions,
                                              final Object... objects) throws IOException {
        // write reserved space for message header
        final ByteArrayBufferOutputStream baos = new ByteArrayBufferOutputStream(192);
        // Zero placeholders, because the body length is known only after the ids and body are
        // written.
        for (int i = 0; i < FSMessageHeader.LENGTH; i++) baos.write(0);

        // write Varint encoded message ids
        ids.write(baos);

        final ByteArrayBuffer bodyBuffer = FSMessageBody.toByteArray(serializeExceptions, objects);
        if (header.getCompression() != FSProtocol.COMPRESSION_NONE) {
            // The header goes to the compressor along with the serialized bytes.
            baos.write(CompressionUtil.compress(header, bodyBuffer.toByteArray()));
        } else {
            bodyBuffer.writeTo(baos);
        }

        // The length counts the id bytes plus the body: 2 id bytes and a 100-byte body make 108
        // bytes in all, and a length of 102.
        final int bodySize = baos.getLength() - FSMessageHeader.LENGTH;
        // Overwrites the six placeholder bytes at the start of the backing array and records the
        // length in the header.
        header.write(baos.getBuffer(), bodySize);

        return baos;
    }

    public static ByteBuffer toByteBuffer(final FSMessageHeader header,
                                          final FSMessageIds ids,
                                          final boolean serializeExceptions,
                                          final Object... objects) throws IOException {
        return toByteArray(header, ids, serializeExceptions, objects).toByteBuffer();
    }
}
