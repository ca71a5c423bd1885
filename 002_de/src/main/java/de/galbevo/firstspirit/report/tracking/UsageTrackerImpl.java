package de.galbevo.firstspirit.report.tracking;

import de.galbevo.firstspirit.access.Connection;

import java.util.Collection;
import java.util.Collections;

/**
 * Tracker that looks up the tracking service from the connection on every call instead of caching
 * it.
 */
public class UsageTrackerImpl implements Tracker {

    private final Connection _connection;

    public UsageTrackerImpl(final Connection connection) {
        _connection = connection;
    }

    /**
     * Retrieve the <code>Buffer</code> instance, which is used as temporary store for <code>Hit</code>s.
     *
     * @return the used <code>Buffer</code>.
     */
    public HitBufferImpl internalBuffer() {
        // This is the service's own buffer, not the offline buffer kept in TrackingUtil.
        return getService().internalBuffer();
    }

    /**
     * Send a new <code>Hit</code>-item to the <code>TrackingService</code>.
     *
     * @param hit the {@link Hit} to store
     * @return true, if the service reported at least one sent item.
     */
    @Override
    public boolean send(final Hit hit) {
        // Reports success only when the service counts at least one sent item.
        return getService().send(Collections.singleton(hit)) > 0;
    }

    /**
     * Flush all currently buffered items.
     */
    @Override
    public void flush() {
        getService().flush();
    }

    /**
     * Retrieve the number of queued <code>Hit</code>s.
     *
     * @return the number of queued <code>Hit</code>s.
     */
    public int size() {
        // Counts hits queued in the service; each call fetches the service again.
        return getService().getHits().size();
    }

    /**
     * Retrieve all queued <code>Hit</code>s.
     *
     * @return a <code>Collection</code> of queued <code>Hit</code>s.
     */
    public Collection<Hit> hits() {
        return getService().getHits();
    }

    private TrackingService getService() {
        // The service is resolved again each time, so a service replaced on the connection takes
        // effect right away.
        return _connection.getService(TrackingService.class);
    }
}
