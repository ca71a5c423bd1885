package de.galbevo.firstspirit.client.common.locale;

import java.util.Locale;

/**
 * Can provide some locale-specific content. Returns <code>null</code> iff no content specific for this {@link Locale} can be provided.
 */
public interface LocaleSpecificContentProvider<T> {
    /**
     * Null means no content for this locale and makes the caller try a more general one.
     */
    T getLocaleSpecificContent(Locale locale);
}
