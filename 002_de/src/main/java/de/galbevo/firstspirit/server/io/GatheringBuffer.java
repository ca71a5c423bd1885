/*
 * Collects byte buffers without copying them and drains them as one buffer. add appends buffers
 * that still hold bytes, and each write first compacts all pending entries into a single buffer.
 * The collection is emptied only once that buffer is fully consumed. A partly written buffer stays
 * as the only entry with its position advanced, so the next write resumes where the last one
 * stopped.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.firstspirit.nio.ByteBufferUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Buffer implementation with scattering {@link #add(ByteBuffer) add} and gathering {@link #write(ByteBuffer) write} operations.
 *
 */
public class GatheringBuffer {

    /**
     * Slot count of a fresh array; compact shrinks the array back to this size after it has grown.
     */
    private static final int INITIAL_BUFFER_COUNT = 17;

    private ByteBuffer[] _buffers = new ByteBuffer[INITIAL_BUFFER_COUNT];
    private int _index;

    public void add(final ByteBuffer buffer) {

        // Empty buffers are skipped, so each entry holds at least one byte when it is added.
        if (buffer.hasRemaining()) {

            // When full, the array grows by 8 slots, so capacity goes 17, 25, 33; only the _index
            // used slots are copied.
            if (_index >= _buffers.length) {

                ByteBuffer[] temp = _buffers;
                _buffers = new ByteBuffer[temp.length + 8];
                System.arraycopy(temp, 0, _buffers, 0, _index);
            }

            _buffers[_index] = buffer;
            _index++;
        }
    }


    public int write(WritableByteChannel channel) throws IOException {

        if (isEmpty()) {
            return 0;
        }

        ByteBuffer byteBuffer = compact();
        int count = channel.write(byteBuffer);
        // The buffer is cleared only when every byte went out; otherwise the partly written buffer
        // is kept.
        if (!byteBuffer.hasRemaining()) {
            clear();
        }
        return count;
    }

    public int write(final ByteBuffer output) {

        if (isEmpty()) {
            return 0;
        }

        ByteBuffer singleOutput = compact();
        int count = ByteBufferUtil.put(singleOutput, output);

        if (!singleOutput.hasRemaining()) {
            clear();
        }

        return count;
    }

    public boolean hasRemaining() {
        return remaining() > 0;
    }

    public boolean isEmpty() {
        return remaining() == 0;
    }

    public int remaining() {

        if (_index == 0) {
            return 0;
        }

        if (_index == 1) {
            return _buffers[0].remaining();
        }

        int count = 0;
        for (int i = 0; i < _index; i++) {
            count += _buffers[i].remaining();
        }

        return count;
    }

    public ByteBuffer compact() {

        if (_index == 0) {
            return ByteBufferUtil.EMPTY_BYTE_BUFFER;
        }

        if (_index == 1) {
            return _buffers[0];
        }

        // For entries with 4 and 6 bytes remaining, a 10-byte heap buffer is filled, which
        // consumes the sources, then flipped and stored as the single entry.
        ByteBuffer sb = ByteBuffer.allocate(remaining());

        for (int i = 0; i < _index; i++) {
            sb.put(_buffers[i]);
            _buffers[i] = null;
        }


        sb.flip();
        _index = 1;

        if (_buffers.length > INITIAL_BUFFER_COUNT) {
            _buffers = new ByteBuffer[INITIAL_BUFFER_COUNT];
        }

        _buffers[0] = sb;
        return sb;
    }

    public void clear() {

        for (int i = 0; i < _index; i++) {
            _buffers[i] = null;
        }

        _index = 0;
    }

    public ByteBuffer compactAndClear() {
        ByteBuffer result = compact();
        clear();
        return result;
    }

}
