/*
 * Collects hits in a concurrent map and hands them to the callback in batches. A hit equal to one
 * already held is merged into that one's counter instead of being stored. Before each buffer call
 * stores a hit, the map is flushed if it has reached the batch size or no hit arrived for
 * MAX_INTERVAL_THRESHOLD ms. flush forces a flush at any time. An atomic flag lets only one flush
 * run at once.
 */
package de.galbevo.firstspirit.report.tracking;

import de.galbevo.common.gui.GuiUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

@findbugs.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
public class HitBufferImpl implements HitBuffer {
    private final static long serialVersionUID = 1L;

    /**
     * Each hit is its own key, so putIfAbsent returns the already-held equal hit, and the new hit
     * only raises that one's count.
     */
    private final ConcurrentMap<Hit, Hit> _hits;
    private final transient FlushBufferCallback _callback;
    private final AtomicBoolean _flushing;
    private long _lastHit;

    HitBufferImpl(final FlushBufferCallback callback) {
        _callback = callback;
        _hits = new ConcurrentHashMap<Hit, Hit>();
        _flushing = new AtomicBoolean(false);

        _lastHit = System.currentTimeMillis();
    }

    public boolean buffer(final Hit hit) {
        // The check runs before the new hit is stored. With 50 hits held, the 51st triggers a
        // flush of those 50 and then becomes the only entry.
        flushOnDemand();

        final Hit existingHit = _hits.putIfAbsent(hit, hit);
        if(existingHit != null) {
            existingHit.increment(hit);
        }

        _lastHit = System.currentTimeMillis();

        return existingHit == null;
    }

    public void flush() {
        doFlush();
    }

    private void flushOnDemand() {
        // Check if we should flush the buffer now
        if(_hits.isEmpty()) {
            return;
        }

        if(_hits.size() >= getBufferSize()                                   // if bigger than buffer size
        || System.currentTimeMillis() - _lastHit >= MAX_INTERVAL_THRESHOLD  // or 5 minutes inactive
        ) {
            doFlush();
        }
    }

    private int getBufferSize()  {
        return GuiUtil.isGuiTest() ? 1000 : SIZE; //If we're in GuiTest mode, set the bufferSize higher so we flush later
    }

    private void doFlush()  {
        // A caller that finds a flush in progress returns at once without sending anything.
        if (_flushing.compareAndSet(false, true)) {
            try {
                final Collection<Hit> copy = new ArrayList<Hit>(getBufferSize());
                final Iterator<Hit> iterator = _hits.keySet().iterator();

                // At most getBufferSize hits leave per flush; the rest wait for a later flush.
                while(iterator.hasNext() && copy.size() < getBufferSize()) {
                    final Hit next = iterator.next();
                    if(next != null) {
                        copy.add(next);
                        iterator.remove();
                    }
                }

                // The callback receives the batch even when it is empty.
                _callback.flush(copy);
            } finally {
                _flushing.set(false);
            }
        }
    }

    /**
     * A read-only live view of the map's values, not a snapshot.
     */
    public Collection<Hit> elements() {
        return Collections.unmodifiableCollection(_hits.values());
    }

    public int size() {
        return _hits.size();
    }

    /**
     * Counts only hits that were new. Merged duplicates still raise the held hit's count.
     */
    public int buffer(final Collection<Hit> hits) {
        int count = 0;
        for(Hit hit : hits) {
            if(buffer(hit)) {
                count++;
            }
        }
        return count;
    }

    /** In contrast to {@link #flush()} immediately clears the buffer. Only for testing. */
    @SuppressWarnings("unused")
    void clear() {
        _hits.clear();
    }
}
