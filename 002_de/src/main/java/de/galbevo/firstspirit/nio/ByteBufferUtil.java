package de.galbevo.firstspirit.nio;

import de.galbevo.common.io.IoUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Utility class, which helps handling ByteBuffers.
 */
public class ByteBufferUtil
{
    /**
     * Immutable Constants
     */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    /**
     * Capacity is zero, so this shared instance never has remaining bytes, whatever position or
     * limit callers set.
     */
    public static final ByteBuffer EMPTY_BYTE_BUFFER = ByteBuffer.wrap(EMPTY_BYTE_ARRAY);

    /**
     * Creates a byte array from given ByteBuffer. If the buffer contains a array, the bytes will be copied,
     * otherwise the remaining item at position are copied to a new {array}
     *
     * @param buffer source buffer
     * @return the buffer remaining data as byte array
     */
    public static byte[] toArray(final ByteBuffer buffer) {
        final byte[] result = new byte[buffer.remaining()];
        if (buffer.hasArray()) {
            // Both branches leave the buffer drained, with position equal to limit.
            System.arraycopy(buffer.array(), buffer.position(), result, 0, buffer.remaining());
            // by default, buffer.get() would increase the position, so we need to do that manually
            buffer.position(buffer.limit());
        } else {
            for (int i = 0; i < result.length; i++) {
                result[i] = buffer.get();
            }
        }
        return result;
    }

    /**
     * Puts as much data from source to target as fits. If the source buffer has a backing array, the byte array filling is used.
     *
     * @param source source buffer
     * @param target target buffer
     * @return the number of transferred bytes
     */
    public static int put(final ByteBuffer source, final ByteBuffer target) {
        int num;
        // Bulk put advances both buffers here.
        if (source.remaining() <= target.remaining()) {
            // target can hold all remaining bytes
            num = source.remaining();
            target.put(source);
        } else if (source.hasArray()) {
            // array fill possible, but target can not hold all bytes
            final int length = Math.min(source.remaining(), target.remaining());
            target.put(source.array(), source.position(), length);
            // by default, buffer.get() would increase the position, so we need to do that manually
            source.position(source.position() + length);
            num = length;
        } else {
            // normal pull, starting with greatest common remaining value
            num = 0;
            while (source.hasRemaining() && target.hasRemaining()) {
                target.put(source.get());
                num++;
            }
        }
        return num;
    }

    /**
     * Clears or compacts the buffer via {@link ByteBuffer#compact()} , based on whether there is data remaining in the buffer.
     * This is a shortcut for:
     * <pre><code>
     * {@code if (buffer.hasRemaining()) <br>
     * 	buffer.compact(); <br>
     * else <br>
     * 	buffer.clear(); <br>
     * }
     * </code></pre>
     *
     * @param buffer the buffer to compact or clear
     */
    public static void compact(final ByteBuffer buffer) {
        // Either branch leaves the buffer ready for filling, with unread bytes kept at the front
        // when there are any.
        if (buffer.hasRemaining()) {
            buffer.compact();
        } else {
            buffer.clear();
        }
    }

    /**
     * Writes all remaining bytes from source buffer to target stream.
     *
     * @param source      The source buffer
     * @param target      The write target
     * @param closeTarget shall target stream be closed after last write?
     * @throws IOException If anything happen during I/O ...
     */
    public static void write(final ByteBuffer source, final OutputStream target, final boolean closeTarget) throws IOException {
        if (source.hasArray()) {
            // The source is drained in both branches. If a write throws, the target is not closed,
            // even with closeTarget set.
            target.write(source.array(), source.position(), source.remaining());
            // by default, buffer.get() would increase the position, so we need to do that manually
            source.position(source.limit());
        } else {
            while (source.hasRemaining()) {
                target.write(source.get());
            }
        }
        if (closeTarget) {
            IoUtil.safeClose(target);
        }
    }
}
