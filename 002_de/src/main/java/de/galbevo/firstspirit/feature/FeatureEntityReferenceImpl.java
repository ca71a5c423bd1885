/*
 * Presents a content reference entry as a feature reference to a dataset, resolving the dataset in
 * the language given at construction. The entity type name and schema UID come straight from the
 * entry. Transportability is decided by FeatureUtil on the resolved dataset. Equality and hash
 * code depend only on the wrapped entry.
 */
package de.galbevo.firstspirit.feature;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.server.reference.ContentReferenceEntry;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;

/**
 * Wrapper for a {@link de.galbevo.firstspirit.server.reference.ContentReferenceEntry}.
 * Transportability is checked with {@link FeatureUtil#isTransportable(Dataset)}.
 */
class FeatureEntityReferenceImpl extends FeatureReferenceImpl implements FeatureModel.FeatureDatasetReference {

    /**
     * Dataset reference.
     */
    private final ContentReferenceEntry _contentRef;

    /**
     * Language used to resolve the referenced dataset.
     */
    private final Language _language;

    FeatureEntityReferenceImpl(final ContentReferenceEntry contentRef,
                               final Language language,
                               final FeatureModel.FeatureReferencesType type) {
        super(type);
        _contentRef = contentRef;
        _language = language;
    }

    @Override
    public String getEntityTypeName() {
        return _contentRef.getEntityTypeName();
    }

    @Override
    public String getSchemaUid() {
        return _contentRef.getSchemaUid();
    }

    @Override
    public boolean isTransportable() {
        // The dataset is resolved anew on each call, and if the entry is null the value passed to
        // FeatureUtil is null.
        final Dataset dataset = getElement();
        return FeatureUtil.isTransportable(dataset);
    }

    @Override
    public Dataset getElement() {
        // A null entry yields null instead of a lookup.
        if (_contentRef != null) {
            return _contentRef.getReferencedDataset(_language);
        }
        return null;
    }

    public int hashCode() {
        // This uses the same constant as the element reference wrapper, but equals still keeps the
        // two apart because each one checks for its own class.
        return 0x138 ^ _contentRef.hashCode();
    }

    public boolean equals(final Object obj) {
        return obj instanceof FeatureEntityReferenceImpl &&
                _contentRef.equals(((FeatureEntityReferenceImpl) obj)._contentRef);
    }

}
