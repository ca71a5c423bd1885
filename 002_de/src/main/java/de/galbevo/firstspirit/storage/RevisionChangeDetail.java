package de.galbevo.firstspirit.storage;

import java.io.Serializable;

/**
 * Base interface for all change detail interfaces.
 */
public interface RevisionChangeDetail extends Serializable {

    /**
     * Get the type of the change represented by this change detail.
     *
     * @return the type of the change represented by this change detail
     */
    ChangeType getChangeType();

}
