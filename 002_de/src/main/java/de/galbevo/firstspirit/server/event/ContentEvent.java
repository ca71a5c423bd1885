package de.galbevo.firstspirit.server.event;

import de.galbevo.or.EntityInfo;
import de.galbevo.or.schema.Identifier;

import java.util.Map;

/**
 * Interface to describe events related to the content (model instances) on a 
 * FirstSpirit server&trade;: - model instances were created or changed - Project
 * content items were refreshed
 * 
 */
public interface ContentEvent extends Event {

    /**
     * @return the operation that triggered this event.
     */
    ContentEvent.Operation getOperation();

    /**
     * @return the id of the project the event relates to.
     */
    long getProjectId();

    /**
     * @return a list of all created element IDs, or an empty iterator when the
     *         REFRESH operation is used.
     */
    Iterable<Identifier> getCreated();

    /**
     * @return a list of all modified/changed element IDs, or an empty iterator
     *         when the REFRESH operation is used.
     */
    Iterable<Identifier> getChanged();

    /**
     * @return a list of all deleted element IDs, or an empty iterator when the
     *         REFRESH operation is used.
     */
    Iterable<Identifier> getDeleted();

    /**
     * Returns the identifiers of the released entities.
     */
    Iterable<Identifier> getReleased();

    /**
     * @return the revision id which is related to the event
     */
    long getRevisionId();

    /**
     * Returns the revision's creation time of the revision referred to by
     * {@link #getRevisionId()}.
     * 
     * @see de.galbevo.firstspirit.storage.Revision#getCreationTime()
     */
    long getRevisionCreationTime();

    /**
     * @return a user id related to the event
     */
    long getUserId();

    /**
     * @return the ID of the commited schema.
     */
    long getSchemaId();

    /**
     * Only the factories in ContentEventImpl set this flag, passed through unchanged from the
     * caller.
     */
    boolean isRelease();

    /**
     * Only commit events carry these references; for a refresh event the implementation returns
     * null, not an empty map.
     */
    Map<EntityInfo, ReferenceInfos> getIncomingReferences();

    /**
     * Denotes an event operation for an attached content listener.
     * 
     * @see EventManager
     */
    public enum Operation {

        /**
         * A commit of changes.
         */
        COMMIT,
        /**
         * A refresh operation.
         */
        REFRESH
    }
}
