package de.galbevo.firstspirit.server.event;

import java.io.Serializable;

/**
 * Base interface for all events.
 * 
 * @see EventManager
 */
public interface Event extends Serializable {

    /**
     * @return the event type
     */
    EventType getType();

    /**
     * FirstSpirit Event types
     */
    public enum EventType {
        /** content events */
        CONTENT,
        /** event-manager events */
        EVENT_MANAGER,
        /** logging events */
        LOGGING,
        /** project events */
        PROJECT,
        /** scheduling events */
        SCHEDULE,
        /** session events */
        SESSION,
        /** server events */
        SERVER,
        /**
         * STORE, MODULE, FONT, DUMMY, REGISTRY and MAINTENANCE have no comment here; DUMMY is the
         * default type of EventImpl.
         */
        STORE,
        /** user events */
        USER,
        /** preview events */
        PREVIEW,
        /** revision events */
        REVISION,
        MODULE,
        /**
         * Filters compare these constants by identity, so renaming or removing one breaks matching
         * and deserialization of old events.
         */
        FONT, DUMMY,
        REGISTRY,
        MAINTENANCE
    }

}
