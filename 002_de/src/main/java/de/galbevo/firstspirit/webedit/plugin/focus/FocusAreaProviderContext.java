package de.galbevo.firstspirit.webedit.plugin.focus;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.mediastore.Media;

/**
 * Define contract that provide metadata required by {@link FocusAreaProviderPlugin} to calculate {@link FocusArea}s.
 *
 * @see FocusAreaProviderPlugin#getFocusAreas(FocusAreaProviderContext) to see how this metadata will be used.
 */
public interface FocusAreaProviderContext {

    /**
     * Return the {@link Media} for which the {@link FocusAreaProviderPlugin}
     * has to calculate the focus areas.
     *
     * <p>
     * In context of imagery can be assumed that the aspect ratio of the media is identical to the aspect ratio of
     * the webpage's icons which are rendered in the search and selection dialogs for this media. However, it is
     * is recommended to request this media via {@link de.galbevo.firstspirit.access.Accessor#resolve(de.galbevo.firstspirit.access.Reference)} to
     * retrieve the current media size.
     * </p>
     *
     * @return the {@link Media} that is to be processed.
     */
    Media getMedia();

    /**
     * Return the user's {@link Language} for which the {@link FocusAreaProviderPlugin}
     * has to calculate the focus areas.
     *
     * @return the {@link Language} that is to be processed.
     */
    Language getLanguage();
}
