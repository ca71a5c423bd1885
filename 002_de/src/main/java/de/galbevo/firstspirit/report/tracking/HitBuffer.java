package de.galbevo.firstspirit.report.tracking;

import java.io.Serializable;
import java.util.Collection;

/**
 * The tracking API buffers multiple hits locally before transferring them to the server.
 * This allows one to do only one submit for multiple tracking calls to FirstSpirit, to avoid network overhead.
 */
public interface HitBuffer extends Serializable {

    /** Number of hits kept in the buffer before automatically posting to the server*/
    public static final int SIZE = 50;

    /** The maximum time in milliseconds to wait since the last observed hit before the buffer is automatically flushed.*/
    public static final int MAX_INTERVAL_THRESHOLD = 300000;

    /** Callback action for the buffer to flush remaining hits. */
    public interface FlushBufferCallback {
        /**
         * Receives hits already taken out of the buffer.
         */
        public void flush(Collection<Hit> hits);
    }

    /** Add a new hit to the buffer */
    boolean buffer(final Hit hit);

    /** Retrieve a list with all active hits currently in the buffer. */
    Collection<Hit> elements();

    /** Retrieve the number of hits currently stored in the buffer. */
    int size();

    /** Buffer all given hits together. */
    int buffer(final Collection<Hit> hits);

    /** Immediate send all buffered hits to FirstSpirit. */
    void flush();
}
