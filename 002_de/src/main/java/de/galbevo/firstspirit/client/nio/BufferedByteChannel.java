package de.galbevo.firstspirit.client.nio;

import de.galbevo.firstspirit.nio.ByteBufferUtil;
import de.galbevo.firstspirit.server.io.GatheringBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

/**
 * A bidirectional byte channel that buffers input and collects output when there is no real I/O going on.
 */
public class BufferedByteChannel implements ByteChannel {

    private final GatheringBuffer _readBuffer;
    private final GatheringBuffer _writeBuffer;
    /**
     * Not volatile; the channel is meant to be used from one thread.
     */
    private boolean _open;

    /**
     * Constructs a new channel with an empty read buffer and an empty write buffer.
     */
    public BufferedByteChannel() {
        this(new GatheringBuffer(), new GatheringBuffer());
    }

    /**
     * Constructs a new channel using the provided read buffer and write buffer.
     *
     * @param readBuffer The read buffer to either read from or write to if {@link #read read} is used
     * @param writeBuffer The write buffer to either read from or write to if {@link #write write} is used
     */
    public BufferedByteChannel(final GatheringBuffer readBuffer, final GatheringBuffer writeBuffer) {
        _readBuffer = readBuffer;
        _writeBuffer = writeBuffer;
        _open = true;
    }

    /**
     * Simulates reading of the channel using its buffer.
     *
     * @param dst The destination buffer
     * @return How many bytes were read
     */
    @Override
    public int read(final ByteBuffer dst) throws IOException {
        // direct read of simulated internal buffer
        if (!_open) {
            return -1;
        }

        // Copies pending read-buffer bytes into dst. Once closed it returns -1, the ByteChannel
        // end-of-stream signal, even if bytes are still buffered.
        return _readBuffer.write(dst);
    }

    /**
     * Retrieves the channel's current read buffer.
     */
    public GatheringBuffer getReadBuffer() {
        return _readBuffer;
    }

    /**
     * Simulates writing to the channel, writes into its buffer.
     *
     * @param src The complete and ready-to-read source buffer to write into the channel's buffer
     * @return How many bytes were written
     */
    @Override
    public int write(final ByteBuffer src) throws IOException {
        // direct read into simulated internal buffer
        if (!_open) {
            return -1;
        }

        // Copies src into a new buffer of exactly its size, so the caller may reuse src afterwards
        // without changing what was queued.
        final ByteBuffer dst = ByteBuffer.allocate(src.remaining());
        final int num = ByteBufferUtil.put(src, dst);
        // Flipped so the queued buffer is ready to read from its start.
        dst.flip();
        _writeBuffer.add(dst);
        return num;
    }

    /**
     * Retrieves the channel's current write buffer.
     */
    public GatheringBuffer getWriteBuffer() {
        return _writeBuffer;
    }

    @Override
    public boolean isOpen() {
        return _open;
    }

    @Override
    public void close() {
        // Only marks the channel closed; the buffers keep their contents until clear is called.
        _open = false;
    }

    /**
     * Clears the internal buffers of this channel.
     */
    public void clear() {
        _readBuffer.clear();
        _writeBuffer.clear();
    }
}
