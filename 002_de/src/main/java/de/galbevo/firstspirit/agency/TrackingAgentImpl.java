package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.report.tracking.Tracker;
import de.galbevo.firstspirit.report.tracking.UsageTrackerImpl;

/**
 * TrackingAgent implementation.
 */
public class TrackingAgentImpl implements TrackingAgent {

    /**
     * One tracker per agent, created eagerly in the constructor and bound for its whole life to
     * the connection passed in.
     */
    private final Tracker _tracker;

    /**
     * Creates an instance of TrackingAgentImpl.
     *
     * @param connection the connection the tracker is bound to
     */
    public TrackingAgentImpl(final Connection connection) {
        _tracker = new UsageTrackerImpl(connection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Tracker getTracker() {
        return _tracker;
    }
}
