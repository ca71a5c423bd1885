package de.galbevo.firstspirit.access.store.contentstore;

import de.galbevo.firstspirit.access.Workflowable;
import de.galbevo.or.schema.Entity;

/**
 * The workflownodeholder for Content2 elements
 */
public interface ContentWorkflowable extends Workflowable {

    /**
     * Returns the associated entity of this content element.
     *
     * @return the associated entity of this content element
     */
    Entity getEntity();

    /**
     * Returns the {@link Content2} instance of this entity.
     *
     * @return the instance of the {@code Content2}. May be null if not assigned yet.
     */
    Content2 getContent();
}
