package de.galbevo.firstspirit.common.update;

import de.galbevo.common.base.Logging;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the performers of an update run and performs them together at its end.
 */
public class UpdateChain {

    private final List<UpdatePerformer> _performers = new ArrayList<UpdatePerformer>();

    public void add(final UpdatePerformer performer) {
        _performers.add(performer);
    }

    /**
     * Performs all collected updates in the order they were added; a failing one does not stop the others.
     */
    public void update() {
        // Performers are not removed, so a second call runs all of them again, and one added twice
        // runs twice.
        for (final UpdatePerformer performer : _performers) {
            if (!performer.update()) {
                // The warning names the performer through its toString.
                Logging.logWarning("Update failed: " + performer, UpdateChain.class);
            }
        }
    }
}
