/*
 * Serializable poll request naming a queue handle and the id of the last tuple received for it.
 * That id is null until the entry has recorded one.
 */
package de.galbevo.firstspirit.server.event.proxy;

import java.io.Serializable;
import java.util.UUID;

public class EventTupleRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int _queueHandle;
    private final UUID _lastTupleId;

    public EventTupleRequest(int queueHandle, UUID lastTupleId) {
        _queueHandle = queueHandle;
        _lastTupleId = lastTupleId;
    }

    public UUID getLastTupleId() {
        return _lastTupleId;
    }

    public int getQueueHandle() {
        return _queueHandle;
    }
}
