package de.galbevo.firstspirit.feature;

/**
 * Abstract class for feature references.
 */
abstract class FeatureReferenceImpl {

    /**
     * The reference type.
     */
    private final FeatureModel.FeatureReferencesType _type;

    /**
     * Shared base that holds the essential or optional type for both element and dataset
     * references.
     */
    FeatureReferenceImpl(final FeatureModel.FeatureReferencesType type) {
        _type = type;
    }

    /**
     * Get the reference type.
     *
     * @return Kind of reference.
     */
    public FeatureModel.FeatureReferencesType getType() {
        return _type;
    }

}
