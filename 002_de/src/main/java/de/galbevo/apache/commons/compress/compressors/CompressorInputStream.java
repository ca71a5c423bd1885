package de.galbevo.apache.commons.compress.compressors;

import java.io.InputStream;

/**
 * Abstract superclass for compressor input streams.
 */
public abstract class CompressorInputStream extends InputStream {

    private long bytesRead = 0;

    /**
     * Increment the counter of bytes read.
     *
     * @param read the number of bytes read
     */
    protected void count(final int read) {
        count((long) read);
    }

    /**
     * Increment the counter of bytes read.
     *
     * @param read the number of bytes read
     */
    protected void count(final long read) {
        // A read count of -1 is the end-of-stream marker from InputStream.read and must not reduce
        // the total, so it is skipped here.
        if (read != -1) {
            bytesRead += read;
        }
    }

    /**
     * Decrements the counter of bytes read.
     *
     * @param pushedBack the number of bytes pushed back.
     */
    protected void pushedBackBytes(final long pushedBack) {
        // The counter can go down when bytes are pushed back, so callers must not treat it as
        // monotonic.
        bytesRead -= pushedBack;
    }

    /**
     * Returns the current number of bytes read from this stream.
     *
     * @return the number of read bytes
     * @deprecated this method may yield wrong results for large archives, use {@link #getBytesRead} instead
     */
    @Deprecated
    public int getCount() {
        // The cast truncates totals above Integer.MAX_VALUE, which wraps to a negative or wrong
        // value.
        return (int) bytesRead;
    }

    /**
     * Returns the current number of bytes read from this stream.
     *
     * @return the number of read bytes
     */
    public long getBytesRead() {
        return bytesRead;
    }

    /**
     * Returns the current number of bytes read from this stream.
     *
     * @return the number of read bytes
     */
    public long getUncompressedCount() {
        return getBytesRead();
    }

}
