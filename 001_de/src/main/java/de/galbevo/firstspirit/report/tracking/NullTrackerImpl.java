package de.galbevo.firstspirit.report.tracking;

import java.util.Collection;

/**
 * A tracker implementation that does nothing.
 */
public class NullTrackerImpl implements Tracker, HitBuffer.FlushBufferCallback {

    /**
     * Does nothing.
     *
     * @param hit ignored
     * @return true
     */
    public boolean send(Hit hit) {
        // Always reports success so callers keep going.
        return true;
    }

    /**
     * Does nothing.
     *
     * @param hits ignored
     */
    public void send(Collection<Hit> hits) {
    }

    public void flush() {
    }

    public void flush(Collection<Hit> elements) {
    }
}
