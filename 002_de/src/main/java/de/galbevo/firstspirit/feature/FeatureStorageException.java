package de.galbevo.firstspirit.feature;

/**
 * This RuntimeException is thrown if there is an error while storing/reading the feature definition.
 */
public class FeatureStorageException extends RuntimeException {
    /**
     * Serialization version of this unchecked exception.
     */
    private static final long serialVersionUID = 1L;

    public FeatureStorageException(final String message) {
        super(message);
    }
}
