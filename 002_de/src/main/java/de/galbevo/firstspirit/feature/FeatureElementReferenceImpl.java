/*
 * Presents a store-node reference entry as a feature reference, passing on the entry's store type
 * and referenced element and always reporting itself as transportable. Equality and hash code
 * depend only on the wrapped entry, so two wrappers holding the same entry but different reference
 * types are equal.
 */
package de.galbevo.firstspirit.feature;

import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;

/**
 * Wrapper for a {@link ReferenceEntry}. Only store nodes (but not entities)
 * can be referenced this way.
 */
class FeatureElementReferenceImpl extends FeatureReferenceImpl implements FeatureModel.FeatureElementReference {

    /**
     * The wrapped reference entry.
     */
    private final ReferenceEntry _ref;

    /**
     * Type of reference.
     */
    private final FeatureModel.FeatureReferencesType _type;

    FeatureElementReferenceImpl(final ReferenceEntry ref, final FeatureModel.FeatureReferencesType type) {
        super(type);
        _ref = ref;
        // getType below returns this field, which holds the same value that is also passed to the
        // superclass.
        _type = type;
    }

    @Override
    public Store.Type getStoreType() {
        return _ref.getStoreType();
    }

    @Override
    public boolean isTransportable() {
        return true;
    }

    @Override
    public FeatureModel.FeatureReferencesType getType() {
        return _type;
    }

    @Override
    public IDProvider getElement() {
        return _ref.getReferencedElement();
    }

    public int hashCode() {
        // XORs a fixed constant with the entry's hash, so equal wrappers, which equals decides by
        // the entry alone, get equal hash codes.
        return 0x138 ^ _ref.hashCode();
    }

    public boolean equals(final Object obj) {
        return obj instanceof FeatureElementReferenceImpl &&
                _ref.equals(((FeatureElementReferenceImpl) obj)._ref);
    }

}
