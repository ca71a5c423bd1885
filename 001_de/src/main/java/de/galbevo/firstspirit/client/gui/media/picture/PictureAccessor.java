/*
 * Media file accessor that carries a picture resolution. It can only be built through of, which
 * takes the media and language from another accessor and adds the given resolution. getResolution
 * returns the superclass value unchanged.
 */
package de.galbevo.firstspirit.client.gui.media.picture;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.client.gui.media.MediaFileAccessor;

/**
 * Stores information about a picture media descriptor.
 */
@SuppressWarnings("UnusedDeclaration")
public class PictureAccessor extends MediaFileAccessor {

    /**
     * Private, so of is the only way to obtain an instance.
     */
    private PictureAccessor(final Media media, final Language language, final Resolution resolution) {
        super(media, language, resolution);
    }

    public static PictureAccessor of(MediaFileAccessor accessor, Resolution resolution) {
        return new PictureAccessor(accessor.getMedia(), accessor.getLanguage(), resolution);
    }

    @Override
    public Resolution getResolution() {
        return super.getResolution();
    }
}
