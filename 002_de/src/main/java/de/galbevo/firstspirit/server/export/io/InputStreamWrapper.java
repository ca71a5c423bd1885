/*
 * Counts the bytes passed through a wrapped stream and can report the stream's total length by
 * reading whatever is left. Closing this wrapper leaves the wrapped stream open.
 */
package de.galbevo.firstspirit.server.export.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamWrapper extends FilterInputStream {

    private static final int IO_BUFFER_SIZE = 4096;
    /**
     * The shared static buffer only receives bytes while the stream is drained, and its contents
     * are thrown away.
     */
    private static final byte[] COUNT_BUFFER = new byte[IO_BUFFER_SIZE];

    private long _byteCount = 0;
    private boolean _fullyRead = false;

    public InputStreamWrapper(InputStream is) {
        super(is);
    }

    @Override
    public int read() throws IOException {
        final int num = super.read();
        if (num == -1) {
            _fullyRead = true;
        } else {
            _byteCount++;
        }

        return num;
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        return read(bytes, 0, bytes.length);
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        final int num = super.read(bytes, off, len);
        if (num == -1) {
            _fullyRead = true;
        } else {
            _byteCount += num;
        }

        return num;
    }

    /**
     * Reads the rest of the stream to its end, so no data is left to read after this call. The
     * result is every byte read before the call plus the bytes drained.
     */
    public long getLength() throws IOException {
        if (!_fullyRead) {
            countBytes();
        }

        return _byteCount;
    }

    private void countBytes() throws IOException {
        final byte[] buffer = COUNT_BUFFER;
        int num;

        do {
            num = read(buffer);
        } while (num != -1);
    }

    /**
     * Does nothing; the underlying stream stays open.
     *
     * @throws IOException if an error occurs
     */
    @Override
    public void close() throws IOException {
        // do nothing
    }


}
