package de.galbevo.firstspirit.client.nio;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class contains functionality which is basically
 * equivalent to {@code java.nio.channels.ByteChannel} but
 * additionally supports both {@code write()} and {@code read()}
 * calls combined in a single method invocation. This is
 * especially useful for http connections where a call to
 * the servlet container (resides at the server) will return
 * (if any) all data produced by all previously received write
 * calls with the corresponding response data.
 */
public interface ServerChannel extends Closeable {

    /**
     * Writes bytes to the server.
     *
     * @param src The source buffer from which the data is written
     * @return The number of bytes written, possibly zero
     * @throws IOException if an I/O error occurs
     */
    public int write(final ByteBuffer src) throws IOException;

    /**
     * Reads bytes from the server.
     *
     * @param dst The destination buffer into which bytes from the channel are to be transferred
     * @return The number of bytes read from the channel
     * @throws IOException if an I/O error occurs
     */
    public int read(final ByteBuffer dst) throws IOException;

    /**
     * Writes bytes to the server and reads bytes from the server.
     * @param src The source buffer from which the data is written
     * @param dst The destination buffer into which bytes from the channel are to be transferred
     * @return An array of length 2 containing the number of bytes written at index 0 and
     * number of bytes read at index 1.
     * @throws IOException if an I/O error occurs
     */
    public int[] writeAndRead(final ByteBuffer src, final ByteBuffer dst) throws IOException;

    /**
     * @return {@code true} if there are remaining bytes
     * for a read operation, which have not been fetched yet.
     * Calling {@code read()} will return these bytes.
     * In doubt this method should return {@code true}.
     */
    public boolean hasRemainingRead();

    /**
     * Closes this channel.
     *
     * @throws IOException if some I/O error occurs
     */
    public void close() throws IOException;
}
