package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.access.store.Store;

/**
 * This event is sent when a store entity has changed.
 */
public interface StoreEvent extends Event {
    /**
     * The operations on stores.
     */
    public enum Operation {
        /**
         * Enum constants are matched by identity in filters, so adding or reordering them does not
         * change existing filter behaviour.
         */
        STORE_LOADED,
        ELEMENT_CHANGED,
        ELEMENT_DELETED,
        ELEMENT_INSERTED,
        ELEMENT_RELEASED,
        /**
         * The id arrays for this operation carry the element id plus new and old parent ids when
         * the parents differ.
         */
        ELEMENT_MOVED,
        STRUCTURE_CHANGED
    }

    /**
     * The operation that was executed on this event's store.
     *
     * @return the operation that has been executed
     * @see Operation
     */
    Operation getOperation();

    /**
     * Returns the id of the project containing the affected store.
     *
     * @return the id of the project containing the affected store
     */
    long getProjectId();

    /**
     * Indicates whether this event relates to a release store or a check out store.
     *
     * @return {@code true}, if the affected store is a release store
     */
    boolean isRelease();

    /**
     * Returns the {@link Store.Type type} of the affected store.
     *
     * @return the {@code Store.Type type} of the affected store
     */
    Store.Type getStoreType();

    /**
     * Returns the element type (tag name) of the affected element.
     */
    String getElementType();

    /**
     * Returns the id of the affected element (or structure).
     *
     * @return the id of the affected element (or structure)
     */
    long getId();

    /**
     * Returns an array with all relevant ids of the event. For example, if an element is moved, the returned array contains the
     * element id, the new parent id and the old parent id.
     *
     * @return an array with all relevant ids of the event; will not be <code>null</code>
     */
    long[] getIds();

    /**
     * Returns the id of the parent element/section, or -1 if not set.
     *
     * @return the id of the parent element/section or -1
     */
    long getParentId();

    /**
     * Returns the (old) parent id, or -1 if not set.
     *
     * @return the (old) parent id or -1
     */
    long getOldParentId();

    /**
     * Returns the revision id.
     *
     * @return the revision id
     */
    long getRevisionId();

    /**
     * Returns the uid of the affected element or structure.
     *
     * @return the uid, may be null
     */
    String getUid();

    /**
     * Returns the incoming references included in this store-operation.
     *
     * @return the incoming references included in this store-operation or null if no incoming references are included.
     */
    ReferenceInfos getIncomingReferences();
}
