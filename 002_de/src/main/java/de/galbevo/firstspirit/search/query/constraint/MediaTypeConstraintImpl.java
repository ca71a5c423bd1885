/*
 * Media store type constraint tied to the media store element type. A file or picture media type
 * refines it, and an optional mono or multi language setting can narrow it further.
 */
package de.galbevo.firstspirit.search.query.constraint;

import de.galbevo.firstspirit.base.store.StoreElementType;

public class MediaTypeConstraintImpl extends StoreElementTypeConstraint implements MediaStoreConstraint, MediaTypeConstraint {

    private static final long serialVersionUID = 1L;

    public enum LanguageType {
        MONO, MULTI
    }

    private final MediaType _type;
    /**
     * Null until one of the andBeing methods is called; the last call wins.
     */
    private LanguageType _languageType;

    public MediaTypeConstraintImpl(MediaType type) {
        // Every instance uses the media element type, whatever media type is passed in.
        super(StoreElementType.MS_MEDIA);
        _type = type;
    }

    public MediaTypeConstraintImpl andBeingMultiLingual() {
        _languageType = LanguageType.MULTI;
        return this;
    }

    public MediaTypeConstraintImpl andBeingMonoLingual() {
        _languageType = LanguageType.MONO;
        return this;
    }

    public MediaType getMediaType() {
        return _type;
    }

    public LanguageType getLanguageType() {
        return _languageType;
    }

}
