package de.galbevo.firstspirit.feature;

import java.io.Serializable;

/**
 * Handle for an uploaded feature file which can be used by the
 * feature install agent.
 */
public interface FeatureFile extends Serializable {

    /**
     * Return the name of this feature.
     *
     * @return Name of feature
     */
    String getFeatureName();

    /**
     * Return the file size.
     *
     * @return Size in bytes.
     */
    long getLength();

    /**
     * Returns a timestamp when this object was created.
     *
     * @return Time in milliseconds
     */
    long getCreationTime();
}
