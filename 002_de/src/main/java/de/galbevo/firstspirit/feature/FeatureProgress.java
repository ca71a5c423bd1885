package de.galbevo.firstspirit.feature;

import de.galbevo.firstspirit.access.ActionProgress;

/**
 * Progress of a feature and its state.
 */
public interface FeatureProgress extends ActionProgress {

    /**
     * Returns the number of store elements handled by this process.
     *
     * @return number of store elements
     */
    int getElementCount();

    /**
     * Returns the number of entities handled by this process.
     *
     * @return number of entities
     */
    int getEntityCount();

    /**
     * Returns the byte size processed by this process.
     *
     * @return byte size
     */
    long getByteCount();

    /**
     * Returns the file connected with this progress
     *
     * @return feature of this progress
     */
    FeatureFile getFeatureFile();
}
