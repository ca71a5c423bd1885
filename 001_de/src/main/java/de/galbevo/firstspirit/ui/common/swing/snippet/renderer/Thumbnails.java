/*
 * Caches one scaled thumbnail per item in a weak map and asks the model only on the first request
 * for an item. Images larger than the bound are shrunk and keep their aspect ratio. Smaller images
 * are returned unchanged, and a missing or zero-sized image gives null.
 */
package de.galbevo.firstspirit.ui.common.swing.snippet.renderer;

import de.galbevo.common.imaging.IconUtil;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGridModel;

import java.util.WeakHashMap;

import javax.swing.Icon;

/**
 * Helper class to cache and scale the thumbnails shown by the grid.
 */
class Thumbnails<T> {
    private final SnippetGridModel<T> _model;
    private final int _maxWidth;
    private final int _maxHeight;
    /**
     * Weak keys let an entry disappear once its item is no longer referenced elsewhere; lookup
     * uses the item's equals and hashCode.
     */
    private final WeakHashMap<Object, Icon> _cache;

    Thumbnails(final SnippetGridModel<T> model, final int maxWidth, final int maxHeight) {
        _model = model;
        _maxWidth = maxWidth;
        _maxHeight = maxHeight;
        _cache = new WeakHashMap<Object, Icon>();
    }

    public Icon get(final T item) {
        // containsKey is used rather than a null check, so a null result is cached too and the
        // model is not asked again for that item.
        if (!_cache.containsKey(item)) {
            final Icon icon = _model.getThumbnail(item);
            _cache.put(item, scaleIcon(icon, _maxWidth, _maxHeight));
        }
        return _cache.get(item);
    }

    private static Icon scaleIcon(final Icon icon, final int maxWidth, final int maxHeight) {
        if (icon == null) {
            return null;
        }
        final int imgWidth = icon.getIconWidth();
        final int imgHeight = icon.getIconHeight();
        if (imgWidth <= 0 || imgHeight <= 0) {
            return null;
        }
        // Example with bound 100x93: a 200x93 image gives min(0.5, 1.0) = 0.5 and is halved, while
        // a 50x40 image gives min(2.0, 2.325) = 2.0 and is returned as is, because images are
        // never enlarged.
        final float factor = Math.min((float) maxWidth / imgWidth, (float) maxHeight / imgHeight);
        if (factor <= 0f) {
            return null;
        }
        if (factor < 1f) {
            return IconUtil.scaleIcon(icon, factor);
        }
        return icon;
    }
}
