package de.galbevo.firstspirit.server.event;

/**
 * This event is sent when a user has changed.
 */
public interface UserEvent extends Event {
    /**
     * The operations on users.
     */
    enum Operation {
        /**
         * Only user events use these operations; they are separate from store operations despite
         * similar names.
         */
        USER_CREATED,
        USER_CHANGED,
        USER_BOOKMARKS_CHANGED,
        USER_DELETED
    }

    long getUserId();

    Operation getOperation();
}
