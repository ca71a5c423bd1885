package de.galbevo.storage;

import java.io.Serializable;

/**
 * The revision of a data set.
 */
public interface Revision extends Serializable, Comparable<Revision> {
    /**
     * Returns the id of this data set.
     *
     * @return the id of this data set
     */
    long getId();

    /**
     * Returns an optional user comment for this data set.
     *
     * @return an optional user comment for this data set
     */
    String getComment();

    /**
     * Returns the human-readable user name of the author of this data set.
     *
     * @return the human-readable user name of the author of this data set
     */
    String getEditor();

    /**
     * Returns the id of the user of this data set.
     *
     * @return the id of the user of this data set
     */
    long getEditorId();

    /**
     * Returns the state of this data set.
     *
     * @return the state of this data set
     */
    State getState();

    /**
     * Returns the creation time of this data set.
     *
     * @return the creation time of this data set
     */
    long getCreationTime();

    /**
     * Returns the last state change time of this data set if the state is {@link State#COMMITTED} and the creation time otherwise.
     *
     * @return commit time or creation time
     */
    long getCommitOrCreationTime();

    /**
     * Describes the state of a revision.
     */
    enum State {
        /**
         * The revision is committed.
         */
        COMMITTED,

        /**
         * The revision is open and uncommitted.
         */
        UNCOMMITTED,

        /**
         * The revision is aborted.
         */
        ABORTED,

        /**
         * The revision has timed out.
         */
        TIMEOUT
    }
}
