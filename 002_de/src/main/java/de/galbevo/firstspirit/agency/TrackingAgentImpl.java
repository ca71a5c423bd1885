package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.report.tracking.HitBuilders;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.Tracker;
import de.galbevo.firstspirit.report.tracking.UsageTrackerImpl;

import java.util.Collections;
import java.util.UUID;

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

    /**
     * {@inheritDoc}
     * <p>The agent does not know the application the event comes from, so the category is
     * {@link HitCategory#UNKNOWN}.</p>
     */
    @Override
    public void track(final UUID uuid, final String label, final String payload) {
        _tracker.send(new HitBuilders.EventBuilder()
                .setUUID(uuid)
                .setAction(label).setLabel(label)
                .setCategory(HitCategory.UNKNOWN.name())
                .setValues(Collections.singletonMap("_value", payload))
                .build());
    }
}
